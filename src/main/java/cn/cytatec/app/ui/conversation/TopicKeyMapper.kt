/*
 * Maps a topic group to a list key by prefixing its id with "topic_".
 */
package cn.cytatec.app.ui.conversation

internal object TopicKeyMapper : Function1<TopicGroup, Any> {
    override fun invoke(group: TopicGroup): Any = "topic_" + group.id
}
