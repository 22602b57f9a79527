package cool.taomu.framework;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import redis.clients.jedis.Jedis;

/**
 * Test helper: starts real redis-server processes on loopback ports and stops them when the test
 * JVM exits.
 */
public final class RedisServers {
	private static final List<Process> STARTED = new ArrayList<>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> STARTED.forEach(Process::destroy)));
	}

	private RedisServers() {
	}

	/** Starts redis-server on the port with the extra arguments; returns once it takes connections. */
	public static synchronized void start(final int port, final String... args) throws Exception {
		final Path dir = Files.createTempDirectory("redis-" + port);
		final List<String> command = new ArrayList<>(List.of("redis-server", "--port", String.valueOf(port),
				"--bind", "127.0.0.1", "--save", "", "--appendonly", "no", "--dir", dir.toString()));
		command.addAll(List.of(args));
		STARTED.add(new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(dir.resolve("redis.log").toFile()).start());
		await(() -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			}
		}, "redis-server on port " + port);
	}

	/** Starts one master on each port and joins them into a cluster that serves all slots. */
	public static void startCluster(final int... ports) throws Exception {
		final List<String> command = new ArrayList<>(List.of("redis-cli", "--cluster", "create"));
		for (final int port : ports) {
			start(port, "--cluster-enabled", "yes");
			command.add("127.0.0.1:" + port);
		}
		command.addAll(List.of("--cluster-replicas", "0", "--cluster-yes"));
		if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.start().waitFor() != 0) {
			throw new IllegalStateException("redis-cli --cluster create failed");
		}
		for (final int port : ports) {
			await(() -> {
				try (Jedis jedis = new Jedis("127.0.0.1", port)) {
					return jedis.clusterInfo().contains("cluster_state:ok");
				}
			}, "cluster state ok on port " + port);
		}
	}

	private static void await(final Callable<Boolean> ready, final String what) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			try {
				if (ready.call()) {
					return;
				}
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("timed out waiting for " + what);
	}
}
