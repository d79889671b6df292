package uml.to.vmj.main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Generate_vmjTest {
	@Test
	public void fewerThanTwoArgumentsGenerateNothing() {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// The model does not exist: any attempt to load it would throw.
			Generate_vmj.main(new String[] { "missing.uml" });
		} finally {
			System.setOut(console);
		}
		assertEquals("Arguments not valid : {model, folder}.", printed.toString().trim());
	}
}
