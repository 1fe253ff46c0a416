/*
 * Stand-in for the host's SNS notification library (the host library cannot be had here): publishes
 * one message with the AWS SDK's SNS client and tells the callback the outcome before run() returns.
 * The region is the topic ARN's (arn:aws:sns:<region>:<account>:<topic>); the endpoint is the one
 * given, else the system property fme.sns.endpoint, else the region's AWS endpoint. Logger levels:
 * 1 published, 2 could not reach the service, 3 rejected by the service, 4 not a topic ARN.
 */
package COM.elrolix.fmeserver.plugin.sns;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sns.AmazonSNS;
import com.amazonaws.services.sns.AmazonSNSClientBuilder;
import com.amazonaws.services.sns.model.PublishRequest;

import COM.elrolix.utility.ILogger;

public class SNSClient implements Runnable
{
   public static final String kEndpointProperty = "fme.sns.endpoint";

   private final SNSConfiguration configuration_;
   private final ILogger logger_;
   private final String endpoint_;
   private final SNSResultCallback callback_;
   private final ClientConfiguration clientConfiguration_;

   public SNSClient(SNSConfiguration configuration, ILogger logger, String endpoint, SNSResultCallback callback,
                    ClientConfiguration clientConfiguration)
   {
      configuration_ = configuration;
      logger_ = logger;
      endpoint_ = endpoint;
      callback_ = callback;
      clientConfiguration_ = clientConfiguration;
   }

   @Override
   public void run()
   {
      String topicArn = configuration_.getTopicArn();
      String[] arn = topicArn.split(":");
      if (arn.length != 6 || !arn[0].equals("arn") || !arn[2].equals("sns") || arn[3].isEmpty())
      {
         logger_.warn(4, topicArn);
         callback_.onFailure("Invalid topic ARN '" + topicArn + "'", "InvalidParameter");
         return;
      }
      String region = arn[3];
      String endpoint = endpoint_ == null || endpoint_.isEmpty() ? System.getProperty(kEndpointProperty, "") : endpoint_;

      AmazonSNSClientBuilder builder = AmazonSNSClientBuilder.standard()
         .withClientConfiguration(clientConfiguration_)
         .withCredentials(new AWSStaticCredentialsProvider(configuration_.getAccessKey() == null
            ? new AnonymousAWSCredentials()
            : new BasicAWSCredentials(configuration_.getAccessKey(), configuration_.getSecretKey())));
      if (endpoint.isEmpty())
      {
         builder.withRegion(region);
      }
      else
      {
         builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region));
      }
      AmazonSNS sns = builder.build();
      try
      {
         PublishRequest request = new PublishRequest(topicArn, configuration_.getMessage());
         String subject = configuration_.getSubject();
         if (subject != null && !subject.isEmpty())
         {
            request.setSubject(subject);
         }
         sns.publish(request);
         logger_.inform(1, topicArn);
         callback_.onSuccess();
      }
      catch (AmazonServiceException e)
      {
         logger_.warn(3, topicArn, String.valueOf(e.getErrorMessage()));
         callback_.onFailure(e.getErrorMessage(), e.getErrorCode());
      }
      catch (AmazonClientException e)
      {
         logger_.error(2, topicArn, String.valueOf(e.getMessage()));
         callback_.onFailure(e.getMessage(), e.getClass().getSimpleName());
      }
      finally
      {
         sns.shutdown();
      }
   }
}
