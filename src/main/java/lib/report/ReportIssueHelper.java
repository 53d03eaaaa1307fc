/*
 * Collects a problem report through a dialog and sends it by SMTP with JavaMail. reportIssue
 * checks the remote config on the UI thread, builds the dialog there and, when Send is pressed,
 * writes the message body and hands the mail to a BackgroundTask. That task's result decides which
 * toast appears. showReport turns a channel model into the source text and calls reportIssue with
 * it.
 */
package lib.report;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.purple.iptv.player.MyApplication;
import com.purple.iptv.player.models.BaseModel;
import com.purple.iptv.player.models.ConnectionInfoModel;
import com.purple.iptv.player.models.LiveChannelModel;
import com.purple.iptv.player.models.LiveChannelModel247;
import com.purple.iptv.player.models.LiveChannelWithEpgModel;
import com.purple.iptv.player.models.RemoteConfigModel;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import app.network.task.BackgroundTask;

/**
 * Asks the user what is wrong in a dialog and e-mails the report through the SMTP server named in
 * the remote config (SMTP AUTH; SSL only on port 465, otherwise plain). The connection's password
 * is never included.
 */
public class ReportIssueHelper {

    /**
     * Shows the "Report an issue" dialog on the main thread; Send mails the chosen problem and
     * description off the main thread and toasts "Report sent" or "Could not send report". When the
     * remote config lacks the SMTP settings or the to-address it only toasts "Report is not
     * configured".
     */
    public void reportIssue(Activity activity, ConnectionInfoModel connection, String source) {
        // With no activity there is nothing to attach a dialog to, so it returns without any
        // toast.
        if (activity == null) {
            return;
        }
        // Lets callers on any thread use it, because the toasts and the dialog have to be built on
        // the UI thread.
        activity.runOnUiThread(() -> {
            // An activity that is finishing cannot show a dialog, so it returns without any
            // message.
            if (activity.isFinishing()) {
                return;
            }
            Context appContext = activity.getApplicationContext();
            RemoteConfigModel config = MyApplication.getRemoteConfig();
            int port = -1;
            if (config != null) {
                try {
                    // Trims first, so " 587 " parses; a non-numeric port falls back to -1, and the
                    // check below treats that as not configured.
                    port = Integer.parseInt(config.getSmtp_port().trim());
                } catch (NumberFormatException e) {
                    port = -1;
                }
            }
            // Server and recipient are tested after trimming; username and password are only
            // tested for being empty, so a password made only of spaces still counts as set.
            if (config == null || port <= 0 || config.getSmtp_server().trim().isEmpty()
                    || config.getSmtp_username().isEmpty() || config.getSmtp_pass().isEmpty()
                    || config.getReport_issue_to_email().trim().isEmpty()) {
                Toast.makeText(appContext, "Report is not configured", Toast.LENGTH_SHORT).show();
                return;
            }
            String host = config.getSmtp_server().trim();
            int smtpPort = port;
            String user = config.getSmtp_username();
            String pass = config.getSmtp_pass();
            String to = config.getReport_issue_to_email().trim();
            // A blank from-address falls back to the SMTP username as the sender.
            String from = config.getReport_issue_from_email().trim().isEmpty() ? user : config.getReport_issue_from_email().trim();

            String[] problems = {"Channel not playing", "Buffering", "Wrong EPG", "Other"};
            // A one-element array, because the lambda can only capture effectively final variables
            // yet needs to update the choice; 0 preselects "Channel not playing".
            int[] chosen = {0};
            EditText description = new EditText(activity);
            description.setHint("Describe the problem");
            description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            description.setMinLines(2);

            // Cancel only dismisses the dialog; nothing is sent.
            new AlertDialog.Builder(activity)
                    .setTitle("Report an issue")
                    .setSingleChoiceItems(problems, chosen[0], (dialog, which) -> chosen[0] = which)
                    .setView(description)
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .setPositiveButton("Send", (dialog, which) -> {
                        // Built when Send is pressed, so it holds the choice and text as they are
                        // at that moment.
                        StringBuilder body = new StringBuilder();
                        body.append("Problem: ").append(problems[chosen[0]]).append('\n');
                        body.append("Description: ").append(description.getText().toString().trim()).append('\n');
                        body.append("Source: ").append(source).append('\n');
                        // Only name, type, server and username are added; the password is never
                        // read.
                        if (connection != null) {
                            body.append("Playlist: ").append(connection.getFriendly_name()).append('\n');
                            body.append("Type: ").append(connection.getType()).append('\n');
                            body.append("Server: ").append(connection.getDomain_url()).append('\n');
                            body.append("Username: ").append(connection.getUsername()).append('\n');
                        }
                        String text = body.toString();
                        new BackgroundTask<Void, Boolean>() {
                            @Override
                            public Boolean doInBackground(Void... voids) {
                                try {
                                    Properties props = new Properties();
                                    props.put("mail.transport.protocol", "smtp");
                                    props.put("mail.smtp.host", host);
                                    // Properties values are set as strings, so the port is
                                    // converted to one.
                                    props.put("mail.smtp.port", String.valueOf(smtpPort));
                                    props.put("mail.smtp.auth", "true");
                                    // Sets the host name that JavaMail announces in its EHLO/HELO
                                    // greeting.
                                    props.put("mail.smtp.localhost", "localhost");
                                    // 15-second connect, read and write limits make an unreachable
                                    // server end in the failure toast instead of an endless wait.
                                    props.put("mail.smtp.connectiontimeout", "15000");
                                    props.put("mail.smtp.timeout", "15000");
                                    props.put("mail.smtp.writetimeout", "15000");
                                    // Port 465 uses SSL from the start; no STARTTLS property is
                                    // set, so any other port sends over a plain connection.
                                    if (smtpPort == 465) {
                                        props.put("mail.smtp.ssl.enable", "true");
                                    }
                                    // No Authenticator is set here; the credentials are passed to
                                    // Transport.send.
                                    MimeMessage message = new MimeMessage(Session.getInstance(props));
                                    message.setFrom(new InternetAddress(from));
                                    // InternetAddress.parse accepts a comma-separated list, so the
                                    // configured to-address can name several recipients.
                                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
                                    message.setSubject("Issue report: " + source, "UTF-8");
                                    message.setText(text, "UTF-8");
                                    message.setSentDate(new Date());
                                    // This call connects, logs in with user and pass, sends the
                                    // message and closes the connection.
                                    Transport.send(message, user, pass);
                                    return Boolean.TRUE;
                                } catch (Exception e) {
                                    Log.e("ReportIssueHelper", "sending report failed", e);
                                    return Boolean.FALSE;
                                }
                            }

                            @Override
                            public void onPostExecute(Boolean sent) {
                                // Boolean.TRUE.equals also treats a null result as a failure.
                                Toast.makeText(appContext, Boolean.TRUE.equals(sent) ? "Report sent" : "Could not send report", Toast.LENGTH_SHORT).show();
                            }
                        }.execute();
                    })
                    .show();
        });
    }

    /** Reports a problem with one live or 24/7 channel: the report dialog, with the channel's name and stream id as its source. */
    public void showReport(BaseModel channel, ConnectionInfoModel connection, Activity activity) {
        // A 24/7 channel is handled on its own branch, using its own name and stream id.
        if (channel instanceof LiveChannelModel247) {
            LiveChannelModel247 channel247 = (LiveChannelModel247) channel;
            reportIssue(activity, connection, "channel " + channel247.getName() + " (" + channel247.getStream_id() + ")");
            return;
        }
        // Unwraps a LiveChannelWithEpgModel to its LiveChannelModel; any other input must already
        // be a LiveChannelModel or the cast throws. A channel named City News with stream id 101
        // gives the source "channel City News (101)".
        LiveChannelModel model = channel instanceof LiveChannelWithEpgModel ? ((LiveChannelWithEpgModel) channel).getLiveTVModel() : (LiveChannelModel) channel;
        reportIssue(activity, connection, "channel " + model.getName() + " (" + model.getStream_id() + ")");
    }
}
