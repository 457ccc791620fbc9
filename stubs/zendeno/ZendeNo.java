// Stand-in for the ZendeNo profiler GUI, which is not included. It plays ZendeNo's part for the plug-in:
//   -vmparameters <jvmId>  prints VM parameters: system properties naming this folder and the jvmId
//   -integration <port>    connects to the plug-in, appends each request received to requests.log
//                          and sends back each line appended to commands:
//                          "navigate <requestId> <class> [<method>]" or "cancel <requestId>"
// Both files are in $ZENDENO_STUB_DIR, else in this folder.
import com.zendeno.integrations.protocol.NavigationRequest;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

public class ZendeNo
{
	public static void main(String[] args) throws Exception
	{
		String home = System.getProperty("zendeno.home");
		if (args[0].equals("-vmparameters"))
		{
			System.out.println("-Dzendeno.home=\"" + home + "\" -Dzendeno.jvm=\"" + args[1] + "\"");
			return;
		}
		Path dir = Path.of(System.getenv().getOrDefault("ZENDENO_STUB_DIR", home));
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1]));
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
		new Thread(() -> {
			try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream()))
			{
				while (true)
				{
					Object request = in.readObject();
					StringBuilder line = new StringBuilder(request.getClass().getSimpleName());
					for (Class<?> c = request.getClass(); c != Object.class; c = c.getSuperclass())
					{
						for (Field field : c.getDeclaredFields())
						{
							field.setAccessible(true);
							line.append(' ').append(field.getName()).append('=').append(field.get(request));
						}
					}
					Files.writeString(dir.resolve("requests.log"), line + "\n", StandardOpenOption.CREATE,
									  StandardOpenOption.APPEND);
				}
			} catch (Exception e) {
				// The plug-in has closed the connection.
			}
			System.exit(0);
		}).start();

		Path commands = dir.resolve("commands");
		int done = Files.exists(commands) ? Files.readAllLines(commands).size() : 0;
		while (true)
		{
			Thread.sleep(200);
			List<String> lines = Files.exists(commands) ? Files.readAllLines(commands) : List.of();
			for (String command : lines.subList(Math.min(done, lines.size()), lines.size()))
			{
				String[] word = command.trim().split("\\s+");
				out.writeObject(word[0].equals("cancel") ? word[1]
								: new NavigationRequest(word[1], word[2], word.length > 3 ? word[3] : null));
				out.flush();
			}
			done = lines.size();
		}
	}
}
