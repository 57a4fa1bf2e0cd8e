/*
 * Checks the parsers that pick email, website, postal code, company and phone out of card text,
 * and the remover that strips labels such as "Tel:". Each parser is fed through consider and read
 * through its getter, which gives "" when nothing matched. The three helpers build a fresh parser
 * for each call, so no earlier match carries over between assertions.
 */
package de.zalratec.scanner.utils;

import static org.junit.Assert.assertEquals;

import de.zalratec.scanner.utils.parser.CompanyParser;
import de.zalratec.scanner.utils.parser.EmailAddressParser;
import de.zalratec.scanner.utils.parser.PhoneNumberParser;
import de.zalratec.scanner.utils.parser.PostalCodeParser;
import de.zalratec.scanner.utils.parser.WebsiteAddressParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the card parsers and the prefix remover follow.
 */
@RunWith(RobolectricTestRunner.class)
public class CardParsingRulesTest {

    static String email(String word) {
        EmailAddressParser parser = new EmailAddressParser();
        parser.consider(word);
        return parser.getEmailAddress();
    }

    static String website(String line) {
        WebsiteAddressParser parser = new WebsiteAddressParser();
        parser.consider(line);
        return parser.getWebsite();
    }

    static String zip(String word) {
        PostalCodeParser parser = new PostalCodeParser();
        parser.consider(word);
        return parser.getZip();
    }

    @Test
    public void emailAndWebsiteAreToldApart() {
        assertEquals("max@example.de", email("max@example.de"));
        // Without an at sign there is no email, even when the word looks like a web address.
        assertEquals("", email("www.example.de"));
        // The part after the at sign needs a dot, and the next two lines expect a word with more
        // than one at sign to be rejected.
        assertEquals("", email("max@example"));
        assertEquals("", email("max@@example.de"));
        assertEquals("", email("max@home@example.de"));

        // The label in front is dropped, and only the address comes back.
        assertEquals("www.example.de", website("Web: www.example.de"));
        assertEquals("https://example.de", website("https://example.de"));
        assertEquals("http://example.de", website("http://example.de"));
        // An at sign rules out a website even when www follows it.
        assertEquals("", website("max@www.example.de"));
        assertEquals("", website("max@example.de"));
        // Without www or an http(s) scheme, a bare domain is not taken.
        assertEquals("", website("example.de"));
    }

    @Test
    public void firstMatchIsKeptUntilReset() {
        EmailAddressParser emailParser = new EmailAddressParser();
        emailParser.consider("max@example.de");
        emailParser.consider("anna@example.com");
        // The second address is ignored because a parser keeps its first match.
        assertEquals("max@example.de", emailParser.getEmailAddress());
        // reset clears the match, so the next consider can set it again.
        emailParser.reset();
        assertEquals("", emailParser.getEmailAddress());
        emailParser.consider("anna@example.com");
        assertEquals("anna@example.com", emailParser.getEmailAddress());

        WebsiteAddressParser websiteParser = new WebsiteAddressParser();
        websiteParser.consider("www.example.de");
        websiteParser.consider("www.example.com");
        assertEquals("www.example.de", websiteParser.getWebsite());
        websiteParser.reset();
        websiteParser.consider("www.example.com");
        assertEquals("www.example.com", websiteParser.getWebsite());

        PostalCodeParser zipParser = new PostalCodeParser();
        // A non-matching word leaves the parser empty, so "10115" is the first match and wins over
        // the later "20095".
        zipParser.consider("Berlin");
        zipParser.consider("10115");
        zipParser.consider("20095");
        assertEquals("10115", zipParser.getZip());
    }

    @Test
    public void postalCodeIsFiveDigitsWithOptionalComma() {
        assertEquals("10115", zip("10115"));
        // A trailing comma, as in "10115, Berlin", is kept in the result.
        assertEquals("10115,", zip("10115,"));
        assertEquals("", zip("1011"));
        assertEquals("", zip("101155"));
        // Any other sign before or after the digits makes the word fail.
        assertEquals("", zip("D-10115"));
        assertEquals("", zip("10115;"));
    }

    @Test
    public void legalFormCountsOnlyAsWordOfItsOwn() {
        CompanyParser parser = new CompanyParser();
        // "Sales Manager" is not a company, since a legal form counts only as a separate word.
        parser.consider("Sales Manager");
        assertEquals("", parser.getCompany());
        parser.consider("Muster AG");
        // The whole line is kept as the company, not just the legal form.
        assertEquals("Muster AG", parser.getCompany());
    }

    @Test
    public void faxNumberIsCutOffInAnyCase() {
        PhoneNumberParser parser = new PhoneNumberParser();
        // Everything from FAX on is dropped, along with the label and the spaces, so "030 1234567"
        // becomes "0301234567".
        parser.consider("Tel 030 1234567 FAX 030 1234568");
        assertEquals("0301234567", parser.getPhoneNumber());
    }

    @Test
    public void firstListedPrefixIsRemovedWithItsSpaces() {
        PrefixRemover remover = new PrefixRemover();
        // "Tel:" is listed before "Tel", so no colon is left behind
        assertEquals("+49 30 1234567", remover.removePrefixes("Tel: +49 30 1234567"));
        // A run of spaces after the prefix is removed with it.
        assertEquals("030 1234567", remover.removePrefixes("Tel   030 1234567"));
        assertEquals("max@example.de", remover.removePrefixes("Email:max@example.de"));
        assertEquals("Max Mustermann", remover.removePrefixes("Max Mustermann"));
        // A line that only contains a prefix's letters, as "Hotel" does, is left whole.
        assertEquals("Hotel Adler", remover.removePrefixes("Hotel Adler"));
    }
}
