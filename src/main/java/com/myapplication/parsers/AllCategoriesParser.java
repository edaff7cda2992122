package com.myapplication.parsers;

import android.content.Context;

import com.myapplication.helpers.Constants;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * SAX handler that fills Constants' categories. Each category element selects or creates the
 * current Category and replaces its ringtones from the server, and each rington element is added
 * to it. State persists across loadCategories calls on one instance.
 */
public class AllCategoriesParser extends DefaultHandler {

    Ringtone mRingtone;
    Category category;
    StringBuffer currentValue = null;
    Context context;

    public AllCategoriesParser(Context context) {
        this.context = context;
    }

    /**
     * Case-insensitive match against nameCategory; returns null when nothing matches.
     */
    private Category findCategoryByName(String categoryName) {
        for (int i = 0; i < Constants.getInstance().categories.size(); i++) {
            if (categoryName.equalsIgnoreCase(Constants.getInstance().categories.get(i).nameCategory))
                return Constants.getInstance().categories.get(i);
        }
        return null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        currentValue = new StringBuffer();

        int attLen = attributes.getLength();
        if (localName.equals("category")) {
            String nameCategory = null;
            String displayNameCategory = null;
            for (int indexAttribute = 0; indexAttribute < attLen; indexAttribute++) {
                String currentAttName = attributes.getQName(indexAttribute);

                if (currentAttName.equals("nameCategory")) {
                    nameCategory = attributes.getValue(indexAttribute);
                } else if (currentAttName.equals("displayNameCategory")) {
                    displayNameCategory = String.valueOf(attributes.getValue(indexAttribute));
                }
            }
            // The lookup uses nameCategory, whatever the attribute order; a category that is not
            // in the list yet is added to it.
            category = findCategoryByName(String.valueOf(nameCategory));
            if (category == null) {
                category = new Category();
                Constants.getInstance().categories.add(category);
            }
            category.displayNameCategory = displayNameCategory;
            if (nameCategory != null)
                category.nameCategory = nameCategory;
            // Loading again replaces the category's ringtones from the server; bundled ones stay.
            for (int i = category.ringtones.size() - 1; i >= 0; i--) {
                if (!category.ringtones.get(i).fromApp) category.ringtones.remove(i);
            }
            mRingtone = null;
        } else if (localName.equals("rington")) {
            mRingtone = new Ringtone();
            mRingtone.fromApp = false;
            for (int indexAttribute = 0; indexAttribute < attLen; indexAttribute++) {
                String currentAttName = attributes.getQName(indexAttribute);

                if (currentAttName.equals("name")) {
                    mRingtone.name = String.valueOf(attributes.getValue(indexAttribute));
                } else if (currentAttName.equals("path")) {
                    mRingtone.path = String.valueOf(attributes.getValue(indexAttribute));
                }
            }
            if (mRingtone != null) {
                // A category element must have been seen first, otherwise category is null here.
                category.ringtones.add(mRingtone);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        currentValue.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
    }

    public void loadCategories(InputSource inputXmlSource) throws Exception {
        SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
        ParserAdapter xml = new ParserAdapter(saxParser.getParser());
        xml.setContentHandler(AllCategoriesParser.this);
        // For a character stream source such as StringReader, the parser reads characters directly
        // and this encoding does not apply.
        inputXmlSource.setEncoding("UTF-8");
        xml.parse(inputXmlSource);
        // The last ringtone of the last category is already in it; each category element clears
        // mRingtone, so an empty last category gets none.
        if (mRingtone != null && !category.ringtones.contains(mRingtone)) {
            category.ringtones.add(mRingtone);
        }
    }
}
