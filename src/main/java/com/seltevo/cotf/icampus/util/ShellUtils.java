package com.seltevo.cotf.icampus.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Runs commands in a shell ("su" when root is asked for, otherwise "sh").
 */
public class ShellUtils {

    public static CommandResult execCommand(String command, boolean isRoot) {
        return execCommand(new String[]{command}, isRoot);
    }

    /**
     * Writes each command and a newline to the shell, then "exit", and waits for it. result is the
     * shell's exit code (-1 when it could not run); successMsg and errorMsg hold its stdout and
     * stderr lines joined with newlines.
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot) {
        int result = -1;
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }
        Process process = null;
        DataOutputStream os = null;
        String successMsg = null;
        String errorMsg = null;
        try {
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                if (command == null) {
                    continue;
                }
                os.write(command.getBytes());
                os.writeBytes("\n");
                os.flush();
            }
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            os = null;

            // stderr is drained on its own thread so neither pipe can fill up and block the shell.
            final Process p = process;
            final StringBuilder errorText = new StringBuilder();
            Thread errorReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLines(p, false, errorText);
                }
            });
            errorReader.start();
            StringBuilder successText = new StringBuilder();
            readLines(process, true, successText);
            errorReader.join();
            result = process.waitFor();
            successMsg = successText.toString();
            errorMsg = errorText.toString();
        } catch (Exception e) {
            errorMsg = e.toString();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg, errorMsg);
    }

    private static void readLines(Process process, boolean stdout, StringBuilder text) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    stdout ? process.getInputStream() : process.getErrorStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(line);
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
