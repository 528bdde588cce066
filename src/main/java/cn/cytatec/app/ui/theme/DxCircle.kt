/*
 * An immutable circle given by centre cx, cy and radius r, compared by value.
 */
package cn.cytatec.app.ui.theme

data class DxCircle(val cx: Double, val cy: Double, val r: Double)
