/*
 * Lists the stages that UpdateCenter moves its phase through.
 */
package cn.cytatec.app.core.update

/** 更新流程阶段。 */
enum class UpdatePhase {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    AVAILABLE,
    DOWNLOADING,
    DOWNLOADED,
    ERROR,
}
