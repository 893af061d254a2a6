package com.telbetix.fun.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.AS400SecurityException;
import com.telbetix.fun.provider.model.CommunicationException;
import com.telbetix.fun.provider.telbetix.connector.as400.operations.LoginHandler;
import com.telbetix.fun.provider.telbetix.connector.as400.operations.ProgramCallHandler;
import com.telbetix.fun.provider.telbetix.connector.as400.operations.SteppedProgramCallHandler;
import com.telbetix.qylog.event.QylogEventInterceptor;

import io.helidon.microprofile.server.Server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.enterprise.inject.spi.CDI;
import javax.json.bind.JsonbBuilder;

import org.eclipse.microprofile.config.ConfigProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.as400.HostStandIn;

/**
 * The service and the IBM i stand-in, started once on loopback; the stand-in needs port 449.
 */
class LoginResourceTest {

	private static Server server;
	private static LoginHandler loginHandler;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server take any free port, and post() reads the chosen port back.
		server = Server.builder().port(0).build().start();
		new HostStandIn(Path.of("stubs/as400/environments.txt"),
				ConfigProvider.getConfig().getValue("as400.program", String.class)).start();
		// The handler comes from CDI rather than a constructor, so direct calls pass through its
		// interceptors, which the logging test relies on.
		loginHandler = CDI.current().select(LoginHandler.class).get();
	}

	private static HttpResponse<String> post(String form) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.port() + "/login"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void logsInByNameWithANewSessionEachTime() throws Exception {
		HttpResponse<String> first = post("user=ALICE&password=x&env=SVIL&ccsid=280");
		assertEquals(200, first.statusCode());
		LoginResponse response = JsonbBuilder.create().fromJson(first.body(), LoginResponse.class);
		assertEquals(1, response.getEnvironment());
		assertTrue(response.getSessionId().matches("\\d{6}"), response.getSessionId());
		assertNotEquals(response.getSessionId(), loginHandler.login("ALICE", "x", "SVIL", 280).getSessionId());
	}

	@Test
	void resolvesEnvByCodeOrByNameOnALaterPage() {
		// A numeric env is read as a code, so both 5 and 0005 give environment 5.
		assertEquals(5, loginHandler.login("ALICE", "x", "5", 280).getEnvironment());
		assertEquals(5, loginHandler.login("ALICE", "x", "0005", 280).getEnvironment());
		assertEquals(22, loginHandler.login("ALICE", "x", "estero", 280).getEnvironment());
		assertEquals("Invalid env: NOPE",
				assertThrows(CommunicationException.class, () -> loginHandler.login("ALICE", "x", "NOPE", 280)).getMessage());
	}

	@Test
	void refusesUsersTheHostDoesNotAllow() throws Exception {
		// BOB is named in the data file, so sign-on passes, but the access check refuses him for
		// environment 4.
		assertTrue(assertThrows(CommunicationException.class, () -> loginHandler.login("BOB", "x", "PROD", 280))
				.getMessage().contains("User BOB is not enabled for environment 4"));
		// EVE is named on no line, so sign-on fails and the JTOpen security exception is kept as
		// the cause.
		assertTrue(assertThrows(CommunicationException.class, () -> loginHandler.login("EVE", "x", "SVIL", 280))
				.getCause() instanceof AS400SecurityException);
		// Over HTTP, the same refusal comes back as status 500.
		assertEquals(500, post("user=EVE&password=x&env=SVIL&ccsid=280").statusCode());
	}

	@Test
	void keepsAnotherLoginsInputOutOfACall() {
		// The stepped handler is swapped in and the original is put back in finally, so later
		// tests see the service's own handler.
		ProgramCallHandler programCallHandler = loginHandler.getProgramCallHandler();
		AtomicBoolean interleaved = new AtomicBoolean();
		// ALICE logs in between BOB's access check taking its input and its call
		loginHandler.setProgramCallHandler(new SteppedProgramCallHandler(programCallHandler, params -> {
			// The flag lets only the first access-check call start ALICE's nested login, since her
			// own check would otherwise recurse. BOB must still be refused afterwards, which shows
			// her parameters did not replace his.
			if (params[1].startsWith("DATAMB") && !interleaved.getAndSet(true)) {
				assertEquals(4, loginHandler.login("ALICE", "x", "PROD", 280).getEnvironment());
			}
		}));
		try {
			assertThrows(CommunicationException.class, () -> loginHandler.login("BOB", "x", "PROD", 280));
		} finally {
			loginHandler.setProgramCallHandler(programCallHandler);
		}
	}

	@Test
	void tracksALoginWithoutThePassword() {
		List<String> events = new CopyOnWriteArrayList<>();
		Logger logger = Logger.getLogger(QylogEventInterceptor.class.getName());
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				events.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		logger.addHandler(handler);
		try {
			String sessionId = loginHandler.login("ALICE", "s3cret", "TEST", 280).getSessionId();
			// Exactly one line is expected: user and env come from the parameters, sessionId comes
			// from the returned object, and the password does not appear.
			assertEquals(List.of("event LOGIN user=ALICE env=TEST sessionId=" + sessionId), events);
			assertFalse(events.get(0).contains("s3cret"));
		} finally {
			logger.removeHandler(handler);
		}
	}

}
