/* Stand-in for the native engine's core class (not served here): Tcl scripts are handed on to tclsh,
 * run as a process with the environment variables kept by EcUtilsNative, and the script's output is
 * the result; core variables are read from that same environment. It is not the engine. */
package com.raltetor.svassist.core.dll;

import com.raltetor.svassist.common.util.EcLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class EcCoreNative {

	private static final EcCoreNative instance = new EcCoreNative();

	private static final String tclsh = "tclsh";

	public static EcCoreNative getInstance() {
		return instance;
	}

	public String getCoreEnvVariable(String variable) {
		return EcUtilsNative.getInstance().getEnvVarValue(variable);
	}

	/**
	 * Runs the script with tclsh and keeps its output (without the last line end) as the Tcl result.
	 * 
	 * @return the output of the script, "" when tclsh could not run.
	 */
	public Object evaluateTCLMethod(String script, boolean executionNeeded) {
		String output = "";
		File scriptFile = null;
		try {
			scriptFile = File.createTempFile("ecscript", ".tcl");
			Files.writeString(scriptFile.toPath(), script, Charset.defaultCharset());
			ProcessBuilder builder = new ProcessBuilder(tclsh, scriptFile.getPath());
			synchronized (EcUtilsNative.environment) {
				builder.environment().putAll(EcUtilsNative.environment);
			}
			builder.redirectError(ProcessBuilder.Redirect.INHERIT);
			Process process = builder.start();
			process.getOutputStream().close();
			output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
			process.waitFor();
			output = output.replaceFirst("\\R$", "");
		} catch (IOException e) {
			EcLog.exception(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			if (scriptFile != null) {
				scriptFile.delete();
			}
		}
		EcUtilsNative.tclResult = output;
		return output;
	}
}
