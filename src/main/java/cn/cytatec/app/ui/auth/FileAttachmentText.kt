/*
 * Wraps file text in named tags, e.g. a.txt gives [file:a.txt], the text, then [/file:a.txt].
 */
package cn.cytatec.app.ui.auth

/**
 * 文件附件转为 [file:name] 包裹片段。
 */
object FileAttachmentText : (DxFileAttachment) -> CharSequence {
    override fun invoke(file: DxFileAttachment): CharSequence = "[file:${file.name}]\n${file.text}\n[/file:${file.name}]"
}
