/*
 * Stand-in for the host's SNS notification library (the host library cannot be had here): what one
 * publish sends, and with which keys.
 */
package COM.elrolix.fmeserver.plugin.sns;

public class SNSConfiguration
{
   private final String accessKey_;
   private final String secretKey_;
   private final String topicArn_;
   private final String subject_;
   private final String message_;

   public SNSConfiguration(String accessKey, String secretKey, String topicArn, String subject, String message)
   {
      accessKey_ = accessKey;
      secretKey_ = secretKey;
      topicArn_ = topicArn;
      subject_ = subject;
      message_ = message;
   }

   public String getAccessKey()
   {
      return accessKey_;
   }

   public String getSecretKey()
   {
      return secretKey_;
   }

   public String getTopicArn()
   {
      return topicArn_;
   }

   public String getSubject()
   {
      return subject_;
   }

   public String getMessage()
   {
      return message_;
   }
}
