/*
 * Fixed schedule of trial reminder emails, where each constant pairs a trial day with a subject
 * suffix and a message body. The reminder task walks the constants in declaration order and
 * prepends the product name to the subject.
 */
package com.renvalor.license.timer;

import lombok.Getter;

@Getter
public enum TrialRemainder {
    DAY_3(3, " trial 3rd day", """
                Dear User! Hey this is your 3rd day remainder email.
                 Cheers, AcmeTeam"""),
    DAY_7(7, " trial 7th day", """
                Dear User! Hey this is your 7th day remainder email.
                 Cheers, AcmeTeam"""),
    DAY_11(11, " trial is going expire in 3 days", """
                Dear User! Hey this is your 11th day remainder email.
                 Cheers, AcmeTeam"""),
    DAY_14(14, " trial is expiring today", """
                Dear User! Hey this is your 14th day remainder email.
                 Cheers, AcmeTeam""");
    /**
     * Day number passed to the trial query that picks which trials receive this reminder.
     */
    private int days;
    private String subject;
    private String emailContent;

    TrialRemainder(int days, String subject, String emailContent) {
        this.days = days;
        this.subject = subject;
        this.emailContent = emailContent;
    }

}
