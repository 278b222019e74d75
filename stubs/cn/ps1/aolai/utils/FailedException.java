/* Stand-in for the aolai framework's FailedException. */
package cn.ps1.aolai.utils;

public class FailedException extends RuntimeException {

	public FailedException() {
	}

	public FailedException(String message) {
		super(message);
	}
}
