package de.zalratec.scanner.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import de.zalratec.scanner.model.Lead;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A business card's recognised lines become a lead, the first names coming from the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class VisionTextToLeadConverterTest {

    /** A line of words at the given top, each word 40 px wide; the height sets the line's rank. */
    static FirebaseVisionText.Line line(String text, int top, int height) {
        List<FirebaseVisionText.Element> elements = new ArrayList<>();
        int left = 10;
        for (String word : text.split(" ")) {
            elements.add(new FirebaseVisionText.Element(word, new Rect(left, top, left + 40, top + height)));
            left += 50;
        }
        return new FirebaseVisionText.Line(text, new Rect(10, top, left, top + height), elements);
    }

    @Test
    public void cardLinesBecomeLead() {
        // in reading order; the company is printed largest, the name next, so sorting puts them first
        List<FirebaseVisionText.Line> lines = new ArrayList<>(Arrays.asList(
                line("Max Mustermann", 100, 30),
                line("Muster AG", 20, 40),
                line("Musterstraße 12", 200, 20),
                line("10115 Berlin", 230, 20),
                line("Tel: +49 30 1234567", 260, 20),
                line("max@example.de", 290, 20),
                line("www.example.de", 320, 20)));

        Lead lead = new VisionTextToLeadConverter(RuntimeEnvironment.getApplication(), lines).getLead();

        assertEquals("Muster AG", lead.getCompany());
        assertEquals("Max", lead.getFirstName());
        assertEquals("Mustermann", lead.getLastName());
        assertEquals("Musterstraße 12", lead.getStreet());
        assertEquals("10115", lead.getPostalCode());
        assertEquals("Berlin", lead.getCity());
        assertEquals("+49301234567", lead.getPhone());
        assertEquals("", lead.getMobilePhone());
        assertEquals("max@example.de", lead.getEmail());
        assertEquals("www.example.de", lead.getWebsite());
    }

    @Test
    public void laterLinesAreReadAfterStreetPhoneAndUnknownName() {
        // one size for all lines, so they keep their reading order
        List<FirebaseVisionText.Line> lines = new ArrayList<>(Arrays.asList(
                line("Muster AG", 20, 20),
                line("Musterstraße 12", 50, 20),
                line("Max Mustermann", 80, 20),
                line("Tel 089 12345 678", 110, 20),
                line("80331 München", 140, 20)));
        Lead lead = new VisionTextToLeadConverter(RuntimeEnvironment.getApplication(), lines).getLead();
        assertEquals("Max", lead.getFirstName());
        assertEquals("Mustermann", lead.getLastName());
        assertEquals("08912345678", lead.getPhone());
        assertEquals("80331", lead.getPostalCode());
        assertEquals("München", lead.getCity());

        // a name not in the first-name list is left to the fill-in of empty fields
        lines = new ArrayList<>(Arrays.asList(line("Muster AG", 20, 20), line("Zoltan Kovacs", 50, 20)));
        lead = new VisionTextToLeadConverter(RuntimeEnvironment.getApplication(), lines).getLead();
        assertEquals("Zoltan Kovacs", lead.getFirstName());
    }
}
