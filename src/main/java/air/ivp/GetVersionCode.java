/*
 * Prints a fixed version string to standard output and exits.
 */
package air.ivp;

public class GetVersionCode {
	public static void main(String[] args) {
		System.out.println("3.0.0");
	}
}
