/*
 * Reads a list of channel names from the file given as the first argument, then writes one
 * channel_strings.xml per channel and runs one batch build per channel. Lines are read as GBK into
 * channelList, which both loops share in file order. The first loop fills the res template with
 * each line. The second turns each line into a single.bat or complex.bat command and runs it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Packer {
	/**
	 * Placeholder in res that each channel line replaces, so a line "abc" yields <string
	 * name="channel">abc</string>.
	 */
	static final String keywords = "jibo_website";

	static final String res = "<?xml version=\"1.0\" encoding=\"utf-8\"?><resources><string name=\"channel\">"
			+ keywords + "</string></resources>";

	static final String channelProperty = "-Dchannel=";

	public static void main(String[] args) {
		// 构建渠道号集合
		List channelList = new ArrayList(0);

		// 打开文件作为输入流
		String filePath = args[0];
		BufferedReader br = null;
		InputStreamReader isr = null;
		InputStream is = null;
		try {
			is = new FileInputStream(filePath);
			isr = new InputStreamReader(is, "gbk");
			br = new BufferedReader(isr);
			String str = null;
			// 每次读取一行，遇到空行结束
			while ((str = br.readLine()) != null && !str.equals("")) {
				// 读入的一行数据
				channelList.add(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				if (isr != null) {
					isr.close();
					isr = null;
				}
				if (br != null) {
					br.close();
					br = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String command = "";
		Iterator iterator = channelList.iterator();
		while (iterator.hasNext()) {
			Object next = iterator.next();

			// The whole line names the directory, so a line "a b" produces channel/a b/res/values.
			if (next != null) {
				// 构建渠道号xml文件：channel/{渠道号}/res/values/channel_strings.xml
				File file = new File("channel/" + next + "/res/values");

				// 创建渠道号目录：channel/{渠道号}/res/values
				file.mkdirs();

				// 创建渠道号文件：/res/values/channel_strings.xml
				File newFile = new File(file.getAbsolutePath()
						+ "/channel_strings.xml");

				Writer fw = null;
				try {
					// 文件不存在，创建文件
					newFile.createNewFile();

					// 写入默认内容
					String defaultContent = new String(res);

					// 替换渠道号
					defaultContent = defaultContent.replace(keywords, next.toString());

					// 写入文件
					fw = new OutputStreamWriter(new FileOutputStream(newFile), "utf-8");
					// FileOutputStream opens without append, so any earlier content of the file is
					// replaced.
					fw.write(defaultContent);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (fw != null) {
							fw.close();
							fw = null;
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reads the environment variable named path, whose entries are separated by semicolons.
		String targetDir = System.getenv("path");
		System.out.println("--- " + targetDir);
		int ant = targetDir.indexOf("apache-ant");
		System.out.println("--- " + ant);
		System.out.println("--- " + targetDir.indexOf(";"));
		String str = "";
		// 在path中截取包含apache-ant的那一项（以分号分隔）
		int start = targetDir.lastIndexOf(";", ant);
		int end = targetDir.indexOf(";", ant);

		if (ant == -1) {
			throw new IllegalStateException("\u8bf7\u5b89\u88c5\u597dant\u5e76\u914d\u597d\u73af\u5883\u53d8\u91cf");
		}

		// Example: for "C:\a;D:\apache-ant\bin;E:\x", start is 4 and end is 22, giving
		// "D:\apache-ant\bin".
		if (end == -1) {
			str = targetDir.substring(start + 1);
		} else if (start == -1) {
			str = targetDir.substring(0, end);
		} else {
			str = targetDir.substring(start + 1, end);
		}

		System.out.println("--- " + str);
		str = str + "\\";
		str = str + "ant.bat";
		/**
		 * 解析渠道号，执行命令
		 */
		Iterator iterator2 = channelList.iterator();
		while (iterator2.hasNext()) {
			Object next = iterator2.next();

			if (next != null) {
				// Only the first two space-separated tokens are used: "x y z" gives prefix x and
				// postfix y.
				String[] split = next.toString().split(" ");
				if (split.length == 1) {
					command = "single.bat " + channelProperty
							+ split[0];
				} else {
					command = "complex.bat "
							+ "-Dchannelprefix="
							+ split[0]
							+ " "
							+ "-Dchannelpostfix="
							+ split[1];
				}
				System.out.println("--- " + command);
				try {
					// inheritIO shows the script's output in this console, and waitFor runs the
					// builds one at a time in list order.
					new ProcessBuilder(command.split("\\s+")).inheritIO().start().waitFor();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
