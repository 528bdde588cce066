/*
 * Formats an image attachment as Markdown image syntax: name as alt text, cacheUrl as target.
 */
package cn.cytatec.app.ui.auth

/**
 * 附件转 Markdown 图片引用。
 */
object AttachmentMarkdown : (DxAttachment) -> CharSequence {
    override fun invoke(image: DxAttachment): CharSequence = "![${image.name}](${image.cacheUrl})"
}
