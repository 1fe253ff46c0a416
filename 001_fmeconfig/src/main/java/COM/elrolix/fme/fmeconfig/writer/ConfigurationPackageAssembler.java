package COM.elrolix.fme.fmeconfig.writer;

import COM.elrolix.fme.fmeconfig.IFMEConfigConstants;
import COM.elrolix.fme.fmeconfig.exception.FMEException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to handle the Configuration Items in the correct order
 * (top-down) independent of the order in which they were added.
 */
public class ConfigurationPackageAssembler implements IFMEConfigConstants
{

	/**
	 * Keeps the URL next to its item because assemble() finds each item's parent from the URL, not
	 * from the item itself.
	 */
	private class ItemURLStruct
	{
		public IFMEConfigurationItem	item;
		public String					url;

		ItemURLStruct(IFMEConfigurationItem item, String url)
		{
			this.item = item;
			this.url = url;
		}
	}

	// items[i] holds all items of level i + 1
	private ArrayList<List<ItemURLStruct>>	items		= new ArrayList<List<ItemURLStruct>>();
	/**
	 * Group 1 is the URL minus its last two segments, with trailing slashes allowed:
	 * "SERVER/COMPOSITE/QE/SMART-ETL" gives "SERVER/COMPOSITE". A two-segment URL has no parent
	 * and does not match.
	 */
	private Pattern							parentUrlRegex	= Pattern
			.compile("(.*)/[^/]+/[^/]+/*$");

	// true only if no item has been added at all
	private boolean							isEmpty_	= true;

	/**
	 * Assembles previously added items into a configuration package. This
	 * will clear all items previously submitted to
	 * {@link add(IFMEConfigurationItem item, String name)}.
	 * 
	 * @param properties
	 *            the properties of the new package
	 * @return the assembled package
	 * @throws FMEException
	 *             if the assembly failed due any URL or package inconsistencies
	 */
	public IFMEConfigurationPackage assemble(IFMEPropertyAccessor properties)
			throws FMEException
	{

		IFMEConfigurationPackage pkg = new FMEConfigurationPackage(properties);

		// move all first-level items into the package
		for (ItemURLStruct curItem : items.remove(0))
		{
			pkg.addItem(curItem.item);
		}

		// we can now add items from top to bottom, but extract them by their
		// URL in order to find the parent they are assigned to
		while (items.size() != 0)
		{

			for (ItemURLStruct curItem : items.remove(0))
			{

				String parentURL = getParentURL(curItem.url);
				// Found only because all shallower levels went into the package in earlier passes.
				// An empty level in between leaves its children without a parent.
				IFMEConfigurationItem parent = pkg.getItemFromURI(parentURL);

				if (parent == null)
					throw new FMEException(kMsgItemParentMissing, parentURL, curItem.url);

				parent.addItem(curItem.item);

			}

		}

		return pkg;

	}

	
	
	/**
	 * Adds a new IFMEConfigurationItem of a given URL to the internal list.
	 * These will considered for the next assemble() call. URLs must contain
	 * levels and types as in SERVER/COMPOSITE/QE/SMART-ETL where the
	 * identifiers are separated (even!) by slashes. Note that a valid url must
	 * contain continuous parent-children pairs, so the direct parent is derived
	 * by cutting away the last "/xx/yy".
	 * 
	 * @param item
	 *            the new item to add
	 * @param url
	 *            the url of the item according to above notation
	 */
	public void add(IFMEConfigurationItem item, String url)
	{

		// create new item struct and insert into the tree
		ItemURLStruct itemStruct = new ItemURLStruct(item, url);
		// Sorting by level at add time is what makes the order of add() calls irrelevant.
		insertItem(itemStruct, getURLLevel(url));

		// Not reset by assemble(), so it stays false once any item was added.
		isEmpty_ = false;

	}

	
	
	/**
	 * Returns whether this assembler is empty, i.e. no items have been added.
	 */
	public boolean isEmpty()
	{

		return isEmpty_;

	}

	
	
	/**
	 * Determines the level of the supplied URL, 1 is top level
	 */
	private int getURLLevel(String url)
	{

		// Two segments per level: "A/B/C/D" splits into 4 parts, which is level 2. An odd trailing
		// segment is dropped by the integer division. A URL with fewer than two parts gives level
		// 0.
		return url.split("/").length / 2;

	}

	
	
	/**
	 * Gets the parent URL of the supplied URL. Throws an exception if parsing
	 * the URL failed
	 */
	private String getParentURL(String url) throws FMEException
	{

		Matcher m = parentUrlRegex.matcher(url);

		if (!m.matches())
			throw new FMEException(kMsgErrorExtractingParentURL, url);

		return m.group(1);

	}
	

	/**
	 * Inserts the supplied item into the tree at the given level, creating all
	 * non-existing levels. Level 1 means below the (non-existing) item 0
	 */
	private void insertItem(ItemURLStruct item, int level)
	{

		// create a new level if needed
		while (items.size() < level)
			items.add(new ArrayList<ItemURLStruct>());

		// add the item to the level-1 (we start at zero) list
		items.get(level - 1).add(item);

	}

}
