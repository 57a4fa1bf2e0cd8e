package de.zalratec.scanner.utils;

import android.content.Context;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import de.zalratec.scanner.model.Lead;
import de.zalratec.scanner.utils.parser.CompanyParser;
import de.zalratec.scanner.utils.parser.EmailAddressParser;
import de.zalratec.scanner.utils.parser.PhoneNumberParser;
import de.zalratec.scanner.utils.parser.PostalCodeParser;
import de.zalratec.scanner.utils.parser.StreetParser;
import de.zalratec.scanner.utils.parser.WebsiteAddressParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * This class builds a lead from the
 * returned vision text objects.
 */
public class VisionTextToLeadConverter {

    Lead lead;
    List<FirebaseVisionText.Line> visionTextLines = new ArrayList<>();

    Context context;

    PrefixRemover prefixRemover;
    CompanyParser companyParser;
    EmailAddressParser emailAddressParser;
    PhoneNumberParser phoneNumberParser;
    WebsiteAddressParser websiteAddressParser;
    PostalCodeParser postalCodeParser;
    StreetParser streetParser;


    /**
     * All conversion happens in the constructor, and getLead only returns the result. The list
     * passed in is reordered in place by sortLinesBySizes, so the caller sees the new order.
     */
    public VisionTextToLeadConverter(Context context, List<FirebaseVisionText.Line> visionTextLines) {
        this.context = context;
        this.visionTextLines = visionTextLines;

        this.lead = new Lead(new JSONObject());

        prefixRemover = new PrefixRemover();
        companyParser = new CompanyParser();
        emailAddressParser = new EmailAddressParser();
        phoneNumberParser = new PhoneNumberParser();
        websiteAddressParser = new WebsiteAddressParser();
        postalCodeParser = new PostalCodeParser();
        streetParser = new StreetParser();

        // sort the received Textlines, as larger ones will be most likely more important
        sortLinesBySizes();

        // allocate a list of first names
        Set<String> firstNames = new HashSet<>();
        // If the CSV cannot be read, firstNames stays empty. No word then matches as a first name,
        // and names can only come from the fallback pass at the end.
        CSVReader csvReader = new CSVReader(context, "firstnames.csv");
        try
        {
            firstNames = csvReader.readCSV();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        // add the lines we do not know anything about here
        List<FirebaseVisionText.Line> unknownLines = new ArrayList<>();

        // process every line we have received from the ocr
        for (int i = 0; i < visionTextLines.size(); i++) {
            // The branches are else-if, so their order sets the priority: company, phone, street,
            // website, then name. Each line lands in at most one of them.
            FirebaseVisionText.Line currentLine = visionTextLines.get(i);
            boolean foundInCurrentLine = false;

            // a single-word first line, or a company suffix within the first two lines, is taken as the company
            if ((currentLine.getElements().size() == 1 && i == 0)
                    || (i < 2 && getCompany(currentLine.getText()).length() > 0 && lead.getCompany().length() == 0)) {
                lead.setCompany(currentLine.getText());
                foundInCurrentLine = true;
            }
            else if (getPhoneNumber(currentLine.getText()).length() > 0) {
                // A mobile number always overwrites the previous one. A landline is kept only if
                // none was found yet.
                if (phoneNumberParser.isMobile())
                    lead.setMobilePhone(phoneNumberParser.getPhoneNumber());
                else if (lead.getPhone().length() == 0)
                    lead.setPhone(phoneNumberParser.getPhoneNumber());
                // The parser keeps its first number until reset, so without this every later line
                // would report the same number.
                phoneNumberParser.reset();
                foundInCurrentLine = true;
            }
            else if (getStreet(currentLine.getText()).length() > 0) {
                lead.setStreet(streetParser.getStreet());
                streetParser.reset();
                foundInCurrentLine = true;
            }
            else if (getWebsiteAddress(currentLine.getText()).length() > 0) {
                lead.setWebsite(websiteAddressParser.getWebsite());
                websiteAddressParser.reset();
                foundInCurrentLine = true;
            }
            // we try to find first name / last name on this line
            else if (lead.getName().length() == 0) {
                boolean foundFirstName = false;
                for (int k = 0; k < currentLine.getElements().size(); k++) {
                    String stringToLookAt = currentLine.getElements().get(k).getText();
                    if (StringUtils.isAllUpperCase(stringToLookAt))
                        stringToLookAt = cleanFirstName(stringToLookAt);
                    if (!foundFirstName && firstNames.contains(stringToLookAt)) {
                        lead.setFirstName(stringToLookAt);
                        foundFirstName = true;
                    }
                }
                if (foundFirstName) {
                    // Second pass: every word is cleaned, including the first name. Words other
                    // than the first name form the last name, joined by spaces. The full name is
                    // joined by spaces too, e.g. "Abc Def Ghi" gives last name "Def Ghi" and name
                    // "Abc Def Ghi".
                    for (int k = 0; k < currentLine.getElements().size(); k++) {
                        String stringToLookAt = currentLine.getElements().get(k).getText();
                        stringToLookAt = cleanFirstName(stringToLookAt);
                        if (!lead.getFirstName().equals(stringToLookAt)) {
                            // every other word goes to the last name, possibly a middle name
                            lead.setLastName(lead.getLastName() + (lead.getLastName().length() > 0 ? " " : "") + stringToLookAt);
                        }
                        lead.setName(lead.getName() + (lead.getName().length() > 0 ? " " : "") + stringToLookAt);
                    }
                }
                // A line without a known first name stays unmatched, so it reaches the fallback
                // pass.
                foundInCurrentLine = foundFirstName;
            }


            // check if the current sub-lines contain something
            boolean foundPostalCodeNextLine = false;
            // This runs for every line, whichever branch above matched, so an email, website or
            // postal code on an already classified line is still picked up.
            for (FirebaseVisionText.Element currentElement : currentLine.getElements()) {
                // Each word is checked for a postal code on its own, so a code rejected as part of
                // a phone number is not kept for later words.
                postalCodeParser.reset();

                if (getEmailAddress(currentElement.getText()).length() > 0) {
                    lead.setEmail(emailAddressParser.getEmailAddress());
                    // Resetting after each hit means a later email overwrites an earlier one.
                    emailAddressParser.reset();
                    foundInCurrentLine = true;
                }

                else if (getWebsiteAddress(currentElement.getText()).length() > 0) {
                    lead.setWebsite(websiteAddressParser.getWebsite());
                    websiteAddressParser.reset();
                    foundInCurrentLine = true;
                }

                // a postal code must not be part of an already found phone number
                else if (getZipCode(currentElement.getText()).length() > 0 && lead.getPostalCode().length() == 0
                        && !lead.getPhone().contains(currentElement.getText())
                        && !lead.getMobilePhone().contains(currentElement.getText())) {
                    // Only the first postal code is kept. Commas are stripped, e.g. "12345,"
                    // becomes "12345".
                    lead.setPostalCode(postalCodeParser.getZip().replace(",", ""));
                    foundInCurrentLine = true;
                    foundPostalCodeNextLine = true;
                }

                // the element following the postal code is taken as the city
                else if (foundPostalCodeNextLine && currentElement.getText() != null) {
                    // Only the single element right after the postal code becomes the city. The
                    // flag is cleared so later elements are not taken.
                    lead.setCity(currentElement.getText().replace(",", ""));
                    foundInCurrentLine = true;
                    foundPostalCodeNextLine = false;
                }
            }
            // everything which didn't match yet will be handled after all lines are processed
            if (!foundInCurrentLine)
                unknownLines.add(currentLine);
        }

        // fill the still empty fields with the unknown lines
        for (FirebaseVisionText.Line currentLine : unknownLines) {
            // Each unknown line fills at most one field: the first empty one in the fixed order
            // below. Lines left over once every field is filled are dropped.
            String lineText = prefixRemover.removePrefixes(currentLine.getText());

            if (lead.getCompany().length() == 0) {
                lead.setCompany(lineText);
            }
            else if (lead.getFirstName().length() == 0) {
                lead.setFirstName(lineText);
            }
            else if (lead.getLastName().length() == 0) {
                lead.setLastName(lineText);
            }
            else if (lead.getStreet().length() == 0) {
                lead.setStreet(lineText);
            }
            else if (lead.getPostalCode().length() == 0) {
                lead.setPostalCode(lineText);
            }
            else if (lead.getCity().length() == 0) {
                lead.setCity(lineText);
            }
            else if (lead.getEmail().length() == 0) {
                lead.setEmail(lineText);
            }
            else if (lead.getWebsite().length() == 0) {
                lead.setWebsite(lineText);
            }
            else if (lead.getPhone().length() == 0) {
                lead.setPhone(lineText);
            }
            else if (lead.getMobilePhone().length() == 0) {
                lead.setMobilePhone(lineText);
            }
        }
    }

    /**
     * We change the first name to have capital starting letter(s), everything else will be lowercase.
     * @param word The word we want to clean
     * @return The cleaned string
     */
    public static String cleanFirstName(String word) {
        // Only the first character is upper-cased, e.g. "ANNE-MARIE" becomes "Anne-marie". A null
        // input returns null.
        return StringUtils.capitalize(StringUtils.lowerCase(word));
    }

    public Lead getLead() {
        return this.lead;
    }

    /**
     * The parsers keep their first match, so these helpers can return a value found on an earlier
     * call unless the parser was reset.
     */
    public String getCompany(String lineToCheck) {
        companyParser.consider(lineToCheck);
        return companyParser.getCompany();
    }

    public String getEmailAddress(String lineToCheck) {
        emailAddressParser.consider(lineToCheck);
        return emailAddressParser.getEmailAddress();
    }

    public String getStreet(String lineToCheck) {
        streetParser.consider(lineToCheck);
        return streetParser.getStreet();
    }

    public String getPhoneNumber(String lineToCheck) {
        phoneNumberParser.consider(lineToCheck);
        return phoneNumberParser.getPhoneNumber();
    }

    public String getWebsiteAddress(String lineToCheck) {
        websiteAddressParser.consider(lineToCheck);
        return websiteAddressParser.getWebsite();
    }

    public String getZipCode(String stringToCheck) {
        postalCodeParser.consider(stringToCheck);
        return postalCodeParser.getZip();
    }

    /**
     * Sorts the textlines on the basis of their height.
     * The higher lines will be at the top.
     */
    public void sortLinesBySizes() {
        // Bubble sort by bounding-box height, tallest first. It swaps only on strictly smaller
        // heights, so lines of equal height keep their OCR order. Passes repeat until one makes no
        // swap.
        if (visionTextLines.size() > 1) {
            boolean swapped = true;

            while (swapped) {
                swapped = false;
                for (int i = 0; i < visionTextLines.size() - 1; i++) {
                    FirebaseVisionText.Line currentLine = visionTextLines.get(i);
                    int currentHeight = currentLine.getBoundingBox().bottom - currentLine.getBoundingBox().top;

                    FirebaseVisionText.Line nextLine = visionTextLines.get(i + 1);
                    int nextHeight = nextLine.getBoundingBox().bottom - nextLine.getBoundingBox().top;

                    if (currentHeight < nextHeight) {
                        visionTextLines.set(i, nextLine);
                        visionTextLines.set(i + 1, currentLine);
                        swapped = true;
                    }
                }
            }
        }
    }
}
