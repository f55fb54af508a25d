/*
 * Timer task that emails trial users on fixed days of their trial and then reports who was
 * emailed. For each TrialRemainder day it queries the matching trials and loads their users in one
 * batch. It sends each user the reminder, then sends one summary listing every address that
 * succeeded.
 */
package com.renvalor.license.timer;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.license.dao.TrialDAO;
import com.renvalor.license.entity.TrialData;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrialRemainderRobot extends TimerTask {
    private static final Logger s_logger = LogManager.getLogger(TrialRemainderRobot.class);

    /**
     * Every Throwable is caught and dropped so that an error cannot end the timer thread, and
     * later scheduled runs still happen.
     */
    public void run() {
        try {
            doJob();
        } catch (Throwable t) {
        }
    }

    /**
     * A null or empty result skips that day, so no summary goes out for it. A failure for one day
     * is logged and the next day is still processed.
     */
    public static void doJob() {
        for (TrialRemainder trialRemainder : TrialRemainder.values()) {
            try {
                TrialDAO trialDAO = new TrialDAO();
                List<TrialData> trialDatas = trialDAO.selectRemainderTrials(trialRemainder.getDays());
                if (trialDatas == null || trialDatas.size() == 0) {
                    continue;
                }

                sendEmails(trialRemainder, trialDatas);
            } catch (Exception e) {
                s_logger.error("Failed to Trial Remainder Notification: " + trialRemainder.getDays());
            }
        }
    }

    /**
     * A trial whose user was not returned is skipped. A failed send is logged and its address is
     * left out of the summary, which is sent even when no address succeeded.
     */
    private static void sendEmails(TrialRemainder trialRemainder, List<TrialData> trialDatas) throws Exception {
        UserDAO userDAO = new UserDAO();
        List<User> users = userDAO.select(getUserIds(trialDatas));
        StringBuilder builder = new StringBuilder();
        for (TrialData trialData : trialDatas) {
            User user = users.stream().filter(candidate -> candidate.getUserId() == trialData.getUserId()).findFirst().orElse(null);
            if (user == null) {
                continue;
            }
            try {
                EmailSender.send(EmailSender.FROM, user.getEmail(), trialData.getProduct() + trialRemainder.getSubject(), trialRemainder.getEmailContent());
                builder.append(user.getEmail()).append("\n");
            } catch (Exception e) {
                s_logger.error("Failed to send email for the user: " + user.getEmail() + " - because: " + ExceptionUtil.getDetails(e));
            }
        }

        EmailSender.send(EmailSender.FROM, "sales@acme.example", "Notification:" + trialRemainder.getSubject(), "Trial Remainder notification emails has been sent to: " + builder.toString() + "Regards,\nAcme Robot");
    }

    /**
     * One entry per trial in list order, with duplicate user ids kept.
     */
    private static Integer[] getUserIds(List<TrialData> trialDatas) {
        Integer[] userIds = new Integer[trialDatas.size()];
        int counter = 0;
        for (TrialData trialData : trialDatas) {
            userIds[counter++] = trialData.getUserId();
        }

        return userIds;
    }
}
