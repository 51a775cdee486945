/*
 * These tests run the compiled Packer class in a separate JVM whose default encoding is GBK, with
 * the JUnit temporary folder as its working directory. packer() writes the channel list in GBK,
 * merges stderr into stdout and sends both to packer.log, and sets the "path" variable to the
 * given value. With stubs it also copies stubs/build.xml in and puts the stubs directory first on
 * PATH. The tests then check the generated XML files, the APKs and the log.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackerTest {
	/**
	 * The blank line ends the list, so "later" must produce no channel; "uc 001" checks that a
	 * name with a space is kept whole.
	 */
	static final String CHANNELS = "baidu\nuc 001\n\nlater\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// 像中文Windows上的用户一样运行（默认编码GBK）：java -cp target/classes Packer channel.txt，输出写入packer.log
	Process packer(String channels, String path, boolean stubs) throws Exception {
		File dir = folder.getRoot();
		// GBK matches -Dfile.encoding=GBK, so Packer reads the file back correctly with its
		// default charset.
		Files.write(new File(dir, "channel.txt").toPath(), channels.getBytes(Charset.forName("GBK")));
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=GBK", "-cp", new File("target/classes").getAbsolutePath(), "Packer", "channel.txt");
		pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "packer.log"));
		pb.environment().put("path", path);
		if (stubs) {
			Files.copy(Paths.get("stubs/build.xml"), new File(dir, "build.xml").toPath());
			pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		}
		return pb.start();
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), "utf-8");
	}

	@Test
	public void writesChannelResourcesUpToFirstBlankLine() throws Exception {
		// A non-ASCII name comes first in the list, so the check below shows it survives GBK input
		// and UTF-8 output.
		assertEquals(0, packer("\u8c4c\u8c46\u835a\n" + CHANNELS, "C:\\Windows;C:\\apache-ant-1.9.4\\bin", false).waitFor());
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><resources><string name=\"channel\">baidu</string></resources>",
				read("channel/baidu/res/values/channel_strings.xml"));
		assertTrue(read("channel/uc 001/res/values/channel_strings.xml").contains(">uc 001<"));
		// 文件声明为utf-8，须按utf-8写入，与平台默认编码无关
		assertTrue(read("channel/\u8c4c\u8c46\u835a/res/values/channel_strings.xml").contains(">\u8c4c\u8c46\u835a<"));
		assertFalse(new File(folder.getRoot(), "channel/later").exists());
	}

	@Test
	public void buildsOneApkPerChannel() throws Exception {
		assertEquals(0, packer(CHANNELS, "C:\\apache-ant-1.9.4\\bin", true).waitFor());
		// Packer逐个等待打包结束后才退出，打包的输出显示在Packer的输出中
		assertTrue(built("baidu"));
		assertTrue(built("uc 001"));
		// Only text before the first "--- complex.bat" marker is checked.
		assertTrue(read("packer.log").split("--- complex.bat")[0].contains("BUILD SUCCESSFUL"));
	}

	boolean built(String channel) {
		// A missing or unreadable APK raises IOException and counts as not built.
		try (ZipFile apk = new ZipFile(new File(folder.getRoot(), "bin/" + channel + ".apk"))) {
			return apk.getEntry("res/values/channel_strings.xml") != null;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void refusesToBuildWithoutAntOnPath() throws Exception {
		// No ant directory is on this path.
		assertNotEquals(0, packer(CHANNELS, "C:\\Windows;C:\\Java\\bin", true).waitFor());
		String out = read("packer.log");
		assertTrue(out.contains("IllegalStateException"));
		assertFalse(out.contains(".bat"));
	}
}
