/*
 * Sends a report, or an exception's stack trace, as a mail message by running a local mail
 * program, provided one of two fixed paths holds an executable. sendMessage picks the first usable
 * path, builds an instance around it and calls send. send starts the program with the subject and
 * recipient as arguments and writes the body to the program's standard input. Every failure in
 * either step is caught and dropped, so callers never see an error, and nothing is sent when no
 * mail program is found.
 */
package com.renvalor.heaphero.superpower.util;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

public class EmailSender
{
    private final String mailAppPath;
    /**
     * The paths are checked in this order, and the first one that exists and is executable wins.
     */
    private static final String[] MAIL_PATHS =
            { "/usr/bin/mail", "/bin/mail" };

    private EmailSender(final String mailAppPath)
    {
        this.mailAppPath = mailAppPath;
    }

    public static void sendMessage(final String email, final String version,
            final String report, final Throwable exception)
    {
        try
        {
            String mailPath = null;
            for (final String path : EmailSender.MAIL_PATHS)
            {
                final File mailAppFile = new File(path);
                if (mailAppFile.exists() && mailAppFile.canExecute())
                {
                    mailPath = path;
                    break;
                }
            }
            if (mailPath != null)
            {
                final EmailSender emailSender = new EmailSender(mailPath);
                emailSender.send(email, version, report, exception);
            }
        }
        catch (final Throwable e)
        {
            // In the event for whatever reason we can't send a valid report;
            // discard this part of the reporting pipeline.
        }

    }

    private void send(final String email, final String version,
            final String report, final Throwable th)
    {
        final String subject = "JXRay report";
        // When an exception is given, the body is its message followed by the full stack trace,
        // and the report text is left out; otherwise the report alone is the body.
        final String message
                = th != null ? "Threw \n exception" + th.getMessage() + "\n"
                + MiscUtils.stackTraceString(th) : report;
        try
        {
            // Pass arguments separately so the subject stays one argument
            // and the address cannot inject extra options.
            final Process mail =
                    Runtime.getRuntime().exec(new String[] { this.mailAppPath, "-s", subject, email });
            final OutputStream out = mail.getOutputStream();
            final PrintStream pout = new PrintStream(out);
            pout.println(message);
            // Closing the stream ends the program's input, which marks the end of the message
            // body; the process is not waited for.
            pout.close();
        }
        catch (final Throwable e)
        {
        }
    }

}
