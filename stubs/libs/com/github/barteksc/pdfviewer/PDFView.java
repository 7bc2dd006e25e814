// Stand-in for AndroidPdfViewer's PDFView: a plain view that opens the PDF file and shows its page count
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {
    /** 页对象：/Type /Page（不含 /Pages） */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * This only counts page objects in the raw bytes and shows the file name with that count
         * as text. The library's load renders the pages themselves.
         */
        public void load() {
            int pages = 0;
            try {
                Matcher matcher = PAGE.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
                while (matcher.find()) {
                    pages++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            setText(pages > 0 ? file.getName() + "\n共 " + pages + " 页" : "无法打开 " + file.getName());
        }
    }
}
