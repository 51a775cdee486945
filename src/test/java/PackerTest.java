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
	static final String CHANNELS = "baidu\nuc 001\n\nlater\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// 像用户一样运行：java -cp target/classes Packer channel.txt，输出写入packer.log
	Process packer(String path, boolean stubs) throws Exception {
		File dir = folder.getRoot();
		Files.write(new File(dir, "channel.txt").toPath(), CHANNELS.getBytes(Charset.forName("GBK")));
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", new File("target/classes").getAbsolutePath(), "Packer", "channel.txt");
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
		assertEquals(0, packer("C:\\Windows;C:\\apache-ant-1.9.4\\bin", false).waitFor());
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><resources><string name=\"channel\">baidu</string></resources>",
				read("channel/baidu/res/values/channel_strings.xml"));
		assertTrue(read("channel/uc 001/res/values/channel_strings.xml").contains(">uc 001<"));
		assertFalse(new File(folder.getRoot(), "channel/later").exists());
	}

	@Test
	public void buildsOneApkPerChannel() throws Exception {
		assertEquals(0, packer("C:\\apache-ant-1.9.4\\bin", true).waitFor());
		// 打包在Packer退出后继续，最多等一分钟
		long deadline = System.currentTimeMillis() + 60000;
		while (!(built("baidu") && built("uc 001")) && System.currentTimeMillis() < deadline) {
			Thread.sleep(500);
		}
		assertTrue(built("baidu"));
		assertTrue(built("uc 001"));
	}

	boolean built(String channel) {
		try (ZipFile apk = new ZipFile(new File(folder.getRoot(), "bin/" + channel + ".apk"))) {
			return apk.getEntry("res/values/channel_strings.xml") != null;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void refusesToBuildWithoutAntOnPath() throws Exception {
		assertNotEquals(0, packer("C:\\Windows;C:\\Java\\bin", true).waitFor());
		String out = read("packer.log");
		assertTrue(out.contains("IllegalStateException"));
		assertFalse(out.contains(".bat"));
	}
}
