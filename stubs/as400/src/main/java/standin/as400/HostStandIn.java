// Stand-in for an IBM i host, for tries and tests on this machine: on loopback it speaks just enough
// of the host-server protocol (port mapper, sign-on and remote-command servers) for JTOpen to sign on
// and call the one dispatcher program, whose messages it answers from a data file of environments.
package standin.as400;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.QSYSObjectPathName;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data file: one environment a line, {@code code;description;users enabled, comma separated}. Any
 * password is taken; a user that no line names is refused at sign-on.
 */
public class HostStandIn {

	private static final int PORT_MAPPER = 449;
	private static final int SERVER_CCSID = 37;
	private static final int ENTRIES_A_PAGE = 20;

	private final NavigableMap<Integer, String> descriptions = new TreeMap<>();
	private final Map<Integer, Set<String>> enabledUsers = new HashMap<>();
	private final Set<String> users = new HashSet<>();
	private final QSYSObjectPathName program;
	private final AtomicInteger sessions = new AtomicInteger();
	private ServerSocket signon;
	private ServerSocket rmtcmd;

	public HostStandIn(Path environments, String programPath) throws IOException {
		program = new QSYSObjectPathName(programPath);
		for (String line : Files.readAllLines(environments)) {
			if (!line.isBlank()) {
				String[] fields = line.split(";");
				Integer code = Integer.valueOf(fields[0].trim());
				descriptions.put(code, fields[1].trim());
				Set<String> enabled = new HashSet<>(Arrays.asList(fields[2].trim().split("\\s*,\\s*")));
				enabledUsers.put(code, enabled);
				users.addAll(enabled);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new HostStandIn(Path.of(args[0]), args[1]).start();
		System.out.println("IBM i stand-in serving " + args[1] + " on loopback");
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		signon = listen(0);
		rmtcmd = listen(0);
		ServerSocket portMapper = listen(PORT_MAPPER);
		accept(portMapper, this::mapPort);
		accept(signon, this::serve);
		accept(rmtcmd, this::serve);
	}

	private static ServerSocket listen(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	private interface Handler {
		void handle(Socket socket) throws IOException;
	}

	private static void accept(ServerSocket server, Handler handler) {
		daemon(() -> {
			while (true) {
				Socket socket = server.accept();
				daemon(() -> {
					try (socket) {
						handler.handle(socket);
					}
				});
			}
		});
	}

	private interface Task {
		void run() throws IOException;
	}

	private static void daemon(Task task) {
		Thread thread = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) {
				// the client went away
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** The port mapper: a bare service name in, '+' and that server's port out. */
	private void mapPort(Socket socket) throws IOException {
		byte[] name = new byte[64];
		int length = socket.getInputStream().read(name);
		String service = length < 0 ? "" : new String(name, 0, length, "US-ASCII");
		ServerSocket server = "as-signon".equals(service) ? signon : "as-rmtcmd".equals(service) ? rmtcmd : null;
		socket.getOutputStream().write(ByteBuffer.allocate(5)
				.put((byte) (null == server ? '-' : '+')).putInt(null == server ? 0 : server.getLocalPort()).array());
	}

	/** One sign-on or remote-command connection: a request, its reply, until the client ends it. */
	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		int[] jobCcsid = { SERVER_CCSID };
		while (true) {
			byte[] request = new byte[in.readInt()];
			ByteBuffer.wrap(request).putInt(request.length);
			in.readFully(request, 4, request.length - 4);
			ByteBuffer fields = ByteBuffer.wrap(request);
			int id = fields.getShort(18) & 0xFFFF;
			if (0x7006 == id || 0x1004 == id) {
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream reply = new DataOutputStream(body);
			switch (id) {
			case 0x7003: // sign-on attributes: server version, level, seed, password level 2 (SHA-1)
				reply.writeInt(0);
				item(reply, 0x1101, ByteBuffer.allocate(4).putInt(0x00070500).array());
				item(reply, 0x1102, new byte[] { 0, 10 });
				item(reply, 0x1103, new byte[8]);
				item(reply, 0x1119, new byte[] { 2 });
				break;
			case 0x7004: // sign-on info: the user must be one that the data file names
				String user = text(item(fields, 0x1104), SERVER_CCSID).trim();
				reply.writeInt(users.contains(user) ? 0 : 0x00020001);
				item(reply, 0x1114, ByteBuffer.allocate(4).putInt(SERVER_CCSID).array());
				break;
			case 0x7001: // exchange seeds
				reply.writeInt(0);
				reply.write(new byte[8]);
				break;
			case 0x7002: // start server: the job's three-part name
				reply.writeInt(0);
				ByteArrayOutputStream job = new ByteArrayOutputStream();
				new DataOutputStream(job).writeInt(SERVER_CCSID);
				job.write(bytes("123456/QUSER/QZRCSRVS", SERVER_CCSID));
				item(reply, 0x111F, job.toByteArray());
				break;
			case 0x1001: // command attributes: CCSID, NLV, version, datastream level
				reply.writeShort(0);
				reply.writeInt(SERVER_CCSID);
				reply.write(bytes("2924", SERVER_CCSID));
				reply.writeInt(0x00070500);
				reply.writeShort(10);
				break;
			case 0x1003:
				call(fields, reply, jobCcsid);
				break;
			default:
				throw new IOException("Request " + Integer.toHexString(id) + " is not served");
			}
			byte[] data = body.toByteArray(); // replies: 0x7nnn gets 0xFnnn, 0x1nnn gets 0x8nnn
			socket.getOutputStream().write(ByteBuffer.allocate(20 + data.length).putInt(20 + data.length)
					.putShort((short) 0).putShort(fields.getShort(6)).putInt(0).putInt(fields.getInt(12))
					.putShort((short) 0).putShort((short) (id < 0x7000 ? id + 0x7000 : id + 0x8000)).put(data).array());
		}
	}

	/**
	 * Calls the dispatcher: nine text parameters in the job's CCSID, answered in the receipt (the
	 * eighth) and the response (the ninth); every parameter goes back as output.
	 */
	private void call(ByteBuffer request, DataOutputStream reply, int[] jobCcsid) throws IOException {
		String name = text(Arrays.copyOfRange(request.array(), 20, 30), SERVER_CCSID).trim();
		String library = text(Arrays.copyOfRange(request.array(), 30, 40), SERVER_CCSID).trim();
		int count = request.getShort(41);
		if (!name.equals(program.getObjectName()) || !library.equals(program.getLibraryName()) || 9 != count) {
			byte[] text = bytes("Program " + library + "/" + name + " not found", SERVER_CCSID);
			reply.writeShort(0x0501);
			reply.writeShort(1);
			reply.writeInt(41 + text.length);
			reply.writeShort(0x1102);
			reply.write(bytes("CPF9898" + "15", SERVER_CCSID));
			reply.writeShort(40);
			reply.write(bytes(String.format("%-10s%-10s", "QCPFMSG", "QSYS"), SERVER_CCSID));
			reply.writeShort(0);
			reply.writeShort(text.length);
			reply.write(text);
			return;
		}
		byte[][] parameters = new byte[count][];
		String[] texts = new String[count];
		for (int i = 0, offset = 43; i < count; offset += request.getInt(offset), i++) {
			parameters[i] = Arrays.copyOf(Arrays.copyOfRange(request.array(), offset + 12, offset + request.getInt(offset)),
					request.getInt(offset + 6));
			texts[i] = text(parameters[i], jobCcsid[0]);
		}
		String[] answer = answer(texts, jobCcsid);
		parameters[7] = new AS400Text(parameters[7].length, jobCcsid[0]).toBytes(answer[0]);
		parameters[8] = new AS400Text(parameters[8].length, jobCcsid[0]).toBytes(answer[1]);
		reply.writeShort(0);
		reply.writeShort(0);
		for (byte[] parameter : parameters) {
			reply.writeInt(12 + parameter.length);
			reply.writeShort(0x1103);
			reply.writeInt(parameter.length);
			reply.writeShort(13);
			reply.write(parameter);
		}
	}

	/** The receipt and the response to one dispatcher message. */
	private String[] answer(String[] parameters, int[] jobCcsid) {
		String input = parameters[6];
		String message = (parameters[1].trim() + " " + parameters[2].trim() + " " + parameters[3].trim()).trim();
		switch (message) {
		case "INZJAC":
			jobCcsid[0] = Integer.parseInt(input.substring(35, 50).trim());
			return new String[] { "", "" };
		case "LISAMB LET IU": // a page of environments after the code given, or from the first for a user
			String from = input.substring(35, 50).trim();
			NavigableMap<Integer, String> rest = from.matches("\\d+")
					? descriptions.tailMap(Integer.valueOf(from), false) : descriptions;
			StringBuilder page = new StringBuilder();
			rest.entrySet().stream().limit(ENTRIES_A_PAGE).forEach(e -> page
					.append(String.format("%-15s%-35s", String.format("%04d", e.getKey()), e.getValue())));
			return new String[] { rest.size() > ENTRIES_A_PAGE ? "CONT" : "", page.toString() };
		case "DATAMB VER":
			String user = input.substring(25, 35).trim();
			Integer code = Integer.valueOf(input.substring(35, 50).trim());
			return enabledUsers.getOrDefault(code, Set.of()).contains(user) ? new String[] { "", "" }
					: new String[] { "ERROR", "User " + user + " is not enabled for environment " + code };
		case "DATSES CON MAS":
			return new String[] { "", String.format("%30s%06d", "", sessions.incrementAndGet()) };
		default:
			return new String[] { "ERROR message " + message + " is not served", "" };
		}
	}

	private static void item(DataOutputStream out, int codePoint, byte[] data) throws IOException {
		out.writeInt(6 + data.length);
		out.writeShort(codePoint);
		out.write(data);
	}

	/** The data of the request's item with that code point, after the template. */
	private static byte[] item(ByteBuffer request, int codePoint) throws IOException {
		for (int offset = 20 + request.getShort(16); offset < request.capacity(); offset += request.getInt(offset)) {
			if ((request.getShort(offset + 4) & 0xFFFF) == codePoint) {
				return Arrays.copyOfRange(request.array(), offset + 6, offset + request.getInt(offset));
			}
		}
		throw new IOException("Item " + Integer.toHexString(codePoint) + " missing");
	}

	private static String text(byte[] data, int ccsid) {
		return (String) new AS400Text(data.length, ccsid).toObject(data);
	}

	private static byte[] bytes(String text, int ccsid) {
		return new AS400Text(text.length(), ccsid).toBytes(text);
	}

}
