// Stand-in for the host framework's API, which can't be had: only what the processor uses.
package ej.tool.addon.util;

/**
 * The host's console.
 */
public class Message {

	private Message() {
	}

	public static void info(String message) {
		System.out.println(message);
	}

	public static void error(String message) {
		System.err.println(message);
	}
}
