package cn.cytatec.app.ui.auth

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.cytatec.app.StubRule
import cn.cytatec.app.core.file.FileExtract
import cn.cytatec.app.waitUntil
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AttachmentTest {
    @get:Rule
    val server = StubRule()

    /**
     * The getter fetches the context on each use rather than when the test instance is built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /** 放行前，读所选文件的线程等着（上传、解析仍在进行）。 */
    @Volatile
    private var hold = CountDownLatch(0)

    @Before
    fun setUp() {
        // The authority must match the URIs built in pick, or getType never reaches PickedFiles.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
    }

    /** 像系统选择器那样交出 content:// 地址。 */
    private fun pick(name: String, bytes: ByteArray): Uri = Uri.parse("content://picked/$name").also {
        // The supplier runs on every open, so each read waits on whichever latch hold holds at
        // that moment.
        shadowOf(app.contentResolver).registerInputStreamSupplier(it) { hold.await(); bytes.inputStream() }
    }

    /**
     * A valid 4×3 RGB PNG.
     */
    private fun png(): ByteArray = ByteArrayOutputStream()
        .also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    private fun pdf(text: String): ByteArray = ByteArrayOutputStream().also { out ->
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use {
                // Offset (50, 700) puts the line inside the default page, so text extraction finds
                // it.
                it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f)
                it.showText(text); it.endText()
            }
            doc.save(out)
        }
    }.toByteArray()

    @Test
    fun imageUploadsAndGoesWithTheMessage() {
        val vm = guestVm()
        val bytes = png()
        vm.addImage(pick("pic.png", bytes), "pic.png")
        waitUntil { !vm.state.value.attachments.single().uploading }
        val url = vm.state.value.attachments.single().cacheUrl!!
        // Fetching cacheUrl and comparing bytes shows the upload stored the exact content.
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
        vm.sendAndWait("看图")
        val (user, reply) = vm.state.value.messages
        // The text comes first, then a blank line, then the img tag with the file name as alt.
        assertEquals("看图\n\n<img src=\"$url\" alt=\"pic.png\">", user.content)
        assertTrue(reply.content.contains("收到你的消息：「看图"))
        // Sending clears the pending images.
        assertTrue(vm.state.value.attachments.isEmpty())
    }

    @Test
    fun textAndPdfGoWithTheMessageUnreadableDoesNot() {
        val vm = guestVm()
        vm.addFile(pick("note.txt", "文件里的文字\n".toByteArray()), "note.txt")
        vm.addFile(pick("doc.pdf", pdf("Hello PDF")), "doc.pdf")
        vm.addFile(pick("broken.pdf", "not a pdf".toByteArray()), "broken.pdf")
        waitUntil { vm.state.value.fileAttachments.none { it.parsing } }
        assertTrue(vm.state.value.fileAttachments.single { it.name == "broken.pdf" }.error!!.startsWith("文件解析失败："))
        vm.sendAndWait("看文件")
        // broken.pdf is absent and note.txt's trailing newline is trimmed. The sections follow the
        // text, separated by blank lines.
        assertEquals("看文件\n\n[文件:note.txt]\n文件里的文字\n\n[文件:doc.pdf]\nHello PDF", vm.state.value.messages[0].content)
    }

    @Test
    fun removePendingBeforeSending() {
        val vm = guestVm()
        vm.addImage(pick("pic.png", png()), "pic.png")
        vm.addFile(pick("note.txt", "文件里的文字".toByteArray()), "note.txt")
        // The test waits until both items have settled, so removal is tried on finished items.
        waitUntil { vm.state.value.run { attachments.none { it.uploading } && fileAttachments.none { it.parsing } } }
        vm.removeAttachment(vm.state.value.attachments.single().id)
        vm.removeFileAttachment(vm.state.value.fileAttachments.single().id)
        vm.sendAndWait("只有文字")
        assertEquals("只有文字", vm.state.value.messages[0].content)
    }

    @Test
    fun sendingWhileUploadOrParseRunsGivesNotice() {
        val vm = guestVm()
        // Set before pick so the image read blocks and the upload stays pending.
        hold = CountDownLatch(1)
        vm.addImage(pick("pic.png", png()), "pic.png")
        vm.send("")
        assertEquals("图片还在上传，传完再发", vm.state.value.error)
        vm.removeAttachment(vm.state.value.attachments.single().id)
        vm.addFile(pick("note.txt", "文件里的文字".toByteArray()), "note.txt")
        vm.send("")
        assertEquals("文件还在解析，稍等再发", vm.state.value.error)
        // Neither refused send added a message.
        assertTrue(vm.state.value.messages.isEmpty())
        hold.countDown()
        waitUntil { vm.state.value.fileAttachments.none { it.parsing } }
        // Empty text with a ready file is allowed, and the content is just the file section.
        vm.sendAndWait("")
        assertEquals("[文件:note.txt]\n文件里的文字", vm.state.value.messages[0].content)
    }

    @Test
    fun fileExtractBranchesAndAddFileSplit() {
        val r = app.contentResolver
        fun ex(name: String, bytes: ByteArray) = FileExtract.extract(r, pick(name, bytes), name)
        // 13 is the byte size: 2 spaces, 3 characters at 3 bytes each in UTF-8, a newline and a
        // space. The text is trimmed.
        assertEquals(FileExtract.Outcome(13, "text", "一行字", null), ex("a.txt", "  一行字\n ".toByteArray()))
        assertEquals("pdf" to "Hello PDF", ex("a.pdf", pdf("Hello PDF")).run { category to text })
        assertEquals(FileExtract.Outcome(4, "unknown", null, "暂不支持该文件类型"), ex("a.zip", byteArrayOf(1, 2, 3, 4)))
        // The NUL byte (0) marks the file as not text.
        assertEquals("文件不是可读的文本", ex("nul.txt", byteArrayOf(65, 0, 66)).error)
        assertEquals("未能从文件中读取到文字", ex("blank.txt", " \n ".toByteArray()).error)
        assertTrue(ex("broken.pdf", "not a pdf".toByteArray()).error!!.startsWith("文件解析失败："))
        // 类型未知时按扩展名认文本；读不到的文件给出错误。
        val md = File(app.cacheDir, "n.md").apply { writeText("# 标题") }
        // A file URI gives no MIME type here, so the .md extension decides it is text.
        assertEquals("text" to "# 标题", FileExtract.extract(r, Uri.fromFile(md), "n.md").run { category to text })
        // Nothing was registered for this URI, so the size is 0 and the read error is returned.
        assertEquals(FileExtract.Outcome(0, "unknown", null, "无法读取该文件"), FileExtract.extract(r, Uri.parse("content://picked/none.txt"), "none.txt"))

        // addFile：图片转去上传，其余抽取文字。
        val vm = guestVm()
        vm.addFile(pick("pic.png", png()), "pic.png")
        vm.addFile(pick("note.txt", "文件里的文字".toByteArray()), "note.txt")
        // The PNG went through addFile but landed with the images.
        assertEquals(listOf("pic.png"), vm.state.value.attachments.map { it.name })
        assertEquals(listOf("note.txt"), vm.state.value.fileAttachments.map { it.name })
    }
}

/** 测试里的系统选择器：content://picked/<名字> 的类型按扩展名；内容由 [AttachmentTest.pick] 登记。 */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * The MIME type comes from the text after the last dot of the last path segment.
     */
    override fun getType(uri: Uri): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.lastPathSegment!!.substringAfterLast('.'))
    /**
     * Only getType is used, since content comes from the shadow resolver. The rest return nothing.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
