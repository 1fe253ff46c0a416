/*
 * Part of the host stand-in in stubs/ (the host program cannot be had here): the bridge a factory is
 * built with. It keeps the keywords and tags the factory registers and the factory's clauses; a value
 * keyword is answered per feature from its clause, where @Value(attr) takes the feature's attribute.
 * Each feature a factory outputs goes on at once, with its tag, to where the runner hands it on.
 */
package COM.elrolix.fme.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import COM.elrolix.fme.pluginbuilder.IFMEFactoryBridge;
import COM.elrolix.fmeobjects.FMEException;
import COM.elrolix.fmeobjects.IFMEFeature;

public class HostFactoryBridge implements IFMEFactoryBridge
{
   /** A feature a factory output, with its tag. */
   public record Output(String tag, IFMEFeature feature)
   {
   }

   private final Map<String, String> clauses_ = new LinkedHashMap<>();
   private final List<String> inputTags_ = new ArrayList<>();
   private final List<String> valueKeywords_ = new ArrayList<>();
   private final List<String> outputTags_ = new ArrayList<>();
   private volatile Next next_;

   /** Where output goes: the runner's next factory, its writer and its print. */
   public interface Next
   {
      void pass(Output o) throws Exception;
   }

   /** Each feature output from now on goes to next while the factory runs, as in the host. */
   public void handOnTo(Next next)
   {
      next_ = next;
   }

   /** Records a factory clause, so that its keyword's value is answered by getKeywordValue. */
   public synchronized void putClause(String keyword, String value)
   {
      clauses_.put(keyword, value);
   }

   /** A value keyword is answered per feature by getKeywordValue and never goes to processClause. */
   public synchronized boolean isValueKeyword(String keyword)
   {
      return valueKeywords_.contains(keyword);
   }

   public synchronized List<String> inputTags()
   {
      return new ArrayList<>(inputTags_);
   }

   @Override
   public synchronized void setKeywords(ArrayList<String> keywords)
   {
   }

   @Override
   public synchronized void setValueKeywords(ArrayList<String> valueKeywords)
   {
      valueKeywords_.addAll(valueKeywords);
   }

   @Override
   public synchronized void setInputTags(ArrayList<String> inputTags)
   {
      inputTags_.clear();
      inputTags_.addAll(inputTags);
   }

   @Override
   public synchronized void setOutputTags(ArrayList<String> outputTags)
   {
      outputTags_.clear();
      outputTags_.addAll(outputTags);
   }

   @Override
   public synchronized String getKeywordValue(String keyword, IFMEFeature feature)
   {
      String value = clauses_.get(keyword);
      if (value == null || feature == null || !value.contains("@Value("))
      {
         return value;
      }
      try
      {
         return feature.performFunction(value);
      }
      catch (FMEException e)
      {
         return value;
      }
   }

   @Override
   public void outputFeature(String tag, IFMEFeature feature)
   {
      try
      {
         if (next_ != null)
         {
            next_.pass(new Output(tag, feature));
         }
      }
      catch (Exception e)
      {
         throw new IllegalStateException("The output feature could not be handed on", e);
      }
   }

   @Override
   public synchronized boolean outputTagSpecified(String tag)
   {
      return outputTags_.contains(tag);
   }
}
