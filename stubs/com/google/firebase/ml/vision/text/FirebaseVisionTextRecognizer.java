// Stand-in for Firebase ML Kit's FirebaseVisionTextRecognizer (com.google.firebase.ml.vision.text),
// which is not served. It hands the image to Debian's tesseract-ocr and reads its TSV output.
package com.google.firebase.ml.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recognises text with tesseract on a worker thread. The program is taken from the system property
 * {@value #PROGRAM_PROPERTY}, by default "tesseract" on the PATH.
 */
public class FirebaseVisionTextRecognizer implements Closeable {

    /** System property naming the tesseract program. */
    public static final String PROGRAM_PROPERTY = "tesseract.program";

    private static final int LEVEL_BLOCK = 2;
    private static final int LEVEL_LINE = 4;
    private static final int LEVEL_WORD = 5;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseVisionTextRecognizer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Recognises the image off the calling thread. The task fails when tesseract is missing or
     * fails; its listeners run on the main thread.
     */
    public Task<FirebaseVisionText> processImage(final FirebaseVisionImage image) {
        final TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                source.setResult(recognize(image));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public void close() throws IOException {
        worker.shutdown();
    }

    private static FirebaseVisionText recognize(FirebaseVisionImage image) throws IOException, InterruptedException {
        File file = File.createTempFile("vision", ".pgm");
        try {
            image.writeGreyImage(file);
            return parseTsv(runTesseract(file));
        } finally {
            file.delete();
        }
    }

    private static String runTesseract(File file) throws IOException, InterruptedException {
        String program = System.getProperty(PROGRAM_PROPERTY, "tesseract");
        Process process = new ProcessBuilder(program, file.getPath(), "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.PIPE)
                .start();
        process.getOutputStream().close();
        // stderr is read on its own thread, so neither pipe can fill up and stall tesseract.
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Thread errorReader = new Thread(() -> copy(process.getErrorStream(), errors));
        errorReader.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(process.getInputStream(), output);
        int exit = process.waitFor();
        errorReader.join();
        if (exit != 0) {
            throw new IOException(program + " failed with exit code " + exit + ": "
                    + errors.toString(StandardCharsets.UTF_8.name()).trim());
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // The process ended; what was read so far is kept.
        }
    }

    /**
     * Reads tesseract's TSV rows (level, page, block, paragraph, line, word, left, top, width,
     * height, conf, text) in their order. Lines and blocks without words are left out.
     */
    private static FirebaseVisionText parseTsv(String tsv) {
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        Rect blockBox = null;
        List<FirebaseVisionText.Line> lines = new ArrayList<>();
        Rect lineBox = null;
        List<FirebaseVisionText.Element> words = new ArrayList<>();

        String[] rows = tsv.split("\r?\n");
        for (int i = 1; i < rows.length; i++) {
            String[] cells = rows[i].split("\t", -1);
            if (cells.length < 12) {
                continue;
            }
            int level = Integer.parseInt(cells[0]);
            int left = Integer.parseInt(cells[6]);
            int top = Integer.parseInt(cells[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
            if (level == LEVEL_BLOCK || level == LEVEL_LINE) {
                endLine(lineBox, words, lines);
                lineBox = box;
                if (level == LEVEL_BLOCK) {
                    endBlock(blockBox, lines, blocks);
                    blockBox = box;
                }
            } else if (level == LEVEL_WORD) {
                String text = cells[11].trim();
                if (!text.isEmpty()) {
                    words.add(new FirebaseVisionText.Element(text, box));
                }
            }
        }
        endLine(lineBox, words, lines);
        endBlock(blockBox, lines, blocks);
        List<String> blockTexts = new ArrayList<>();
        for (FirebaseVisionText.TextBlock block : blocks) {
            blockTexts.add(block.getText());
        }
        return new FirebaseVisionText(String.join("\n", blockTexts), blocks);
    }

    /** Ends the current line: its words, joined by spaces, become a Line. */
    private static void endLine(Rect box, List<FirebaseVisionText.Element> words,
                                List<FirebaseVisionText.Line> lines) {
        if (!words.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (FirebaseVisionText.Element word : words) {
                text.append(text.length() > 0 ? " " : "").append(word.getText());
            }
            lines.add(new FirebaseVisionText.Line(text.toString(), box, new ArrayList<>(words)));
        }
        words.clear();
    }

    /** Ends the current block: its lines, joined by line breaks, become a TextBlock. */
    private static void endBlock(Rect box, List<FirebaseVisionText.Line> lines,
                                 List<FirebaseVisionText.TextBlock> blocks) {
        if (!lines.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (FirebaseVisionText.Line line : lines) {
                text.append(text.length() > 0 ? "\n" : "").append(line.getText());
            }
            blocks.add(new FirebaseVisionText.TextBlock(text.toString(), box, new ArrayList<>(lines)));
        }
        lines.clear();
    }
}
