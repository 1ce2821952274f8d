/*
 * Tests Main's command-line entry points and its class-moving routine against small dex files,
 * each assembled by the test from generated smali through apktool. Every class gets three methods,
 * so a dex has three method ids per class, and the amount by which that count exceeds the limit is
 * how many ids must move. Moved classes appear as smali under the output folder, and the classes
 * left behind appear as smali in a folder named after the dex, beside it.
 */
package com.misarel;

import com.android.dex.ClassDef;
import com.android.dex.Dex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * CommandArgs is one instance for the whole class and its filter list only grows, so only the
 * filter test gives -f, with prefixes that no other test's classes carry.
 */
public class MainTest {
    /**
     * Appended to a header so the class line also carries its superclass; the subclass header in
     * the last hierarchy test supplies its own .super instead.
     */
    private static final String OBJECT = " .super Ljava/lang/Object;";

    /**
     * Each test gets a fresh root folder that JUnit deletes afterwards, so the dex files and
     * output folders never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Assembles one class per header (the text after ".class public "), each with three methods. */
    private File dex(File file, String... headers) throws IOException {
        // A new source folder per call keeps each dex built from only its own headers.
        File src = tmp.newFolder();
        for (int i = 0; i < headers.length; i++) {
            // Interface methods must be abstract and have no body, so they take the bodiless form
            // below.
            boolean isInterface = headers[i].startsWith("interface");
            StringBuilder smali = new StringBuilder(".class public " + headers[i] + "\n");
            for (char name = 'a'; name <= 'c'; name++) {
                if (isInterface) {
                    smali.append(".method public abstract " + name + "()V\n.end method\n");
                }
                else {
                    // A static void method with zero registers that only returns is the smallest
                    // body that assembles.
                    smali.append(".method public static " + name + "()V\n.registers 0\nreturn-void\n.end method\n");
                }
            }
            // The file name is only an index; smali takes the class name from the header line.
            Files.write(new File(src, i + ".smali").toPath(), smali.toString().getBytes("UTF-8"));
        }
        // The assert after the command catches a failed assembly, since the command's result is
        // not checked here.
        Main.runCMD("apktool s " + src + " -o " + file);
        assertTrue(file.exists());
        return file;
    }

    /**
     * Returns type descriptors such as "Lp/C;" in the dex's class-def order, which lets the v1
     * test check exactly which classes each rebuilt dex holds.
     */
    private static List<String> classNames(File file) throws IOException {
        Dex dex = new Dex(file);
        List<String> names = new ArrayList<String>();
        for (ClassDef classDef : dex.classDefs()) {
            names.add(dex.typeNames().get(classDef.getTypeIndex()));
        }
        return names;
    }

    /**
     * Names are slash paths without the extension, and the check passes vacuously when no names
     * are given.
     */
    private static boolean exists(File dir, String... names) {
        for (String name : names) {
            if (!new File(dir, name + ".smali").exists()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void mainMovesClassesInDexOrderUntilEnough() throws IOException {
        File dir = tmp.newFolder("in.d");
        File classes = dex(new File(dir, "classes.dex"), "Lp/A;" + OBJECT, "Lp/B;" + OBJECT, "Lp/C;" + OBJECT, "Lp/D;" + OBJECT);
        File out = new File(dir, "out");

        // 12 method ids against a limit of 7: A and B (6 methods) cover the 5 to move.
        Main.main(new String[]{"-d", classes.getPath(), "-o", out.getPath(), "-m", "2007"});

        assertTrue(exists(out, "p/A", "p/B"));
        assertTrue(exists(new File(dir, "classes"), "p/C", "p/D"));
        assertFalse(exists(out, "p/C"));
        // The source dex itself is left in place after its classes are split out.
        assertTrue(classes.exists());

        // Without -m the limit is 65536 less 2000, so nothing more moves.
        File kept = new File(dir, "kept");
        Main.main(new String[]{"-d", classes.getPath(), "-o", kept.getPath()});
        assertEquals(0, kept.list().length);
    }

    @Test
    public void mainV1RebuildsEachDexAndAddsTheNextOne() throws IOException {
        // A dot and "/classes" in the folder's path must not change where the smali trees go.
        File dir = tmp.newFolder("classes.in");
        dex(new File(dir, "classes.dex"), "Lp/A;" + OBJECT, "Lp/B;" + OBJECT, "Lp/C;" + OBJECT, "Lp/D;" + OBJECT);
        dex(new File(dir, "classes2.dex"), "Lq/E;" + OBJECT);
        File out = tmp.newFolder("out");

        Main.main_v1(new String[]{"-d", dir.getPath(), "-o", out.getPath(), "-m", "2007"});

        assertEquals(Arrays.asList("Lp/C;", "Lp/D;"), classNames(new File(out, "classes.dex")));
        assertEquals(Arrays.asList("Lq/E;"), classNames(new File(out, "classes2.dex")));
        assertEquals(Arrays.asList("Lp/A;", "Lp/B;"), classNames(new File(out, "classes3.dex")));
    }

    @Test
    public void missingDexPrintsUsageAndCreatesNothing() throws IOException {
        File out = new File(tmp.getRoot(), "out");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Stdout is captured to read the usage text and restored in finally, so a failing call
        // cannot leave later tests printing into this buffer.
        System.setOut(new PrintStream(printed));
        try {
            Main.main(new String[]{"-o", out.getPath(), "-m", "2007"});
        }
        finally {
            System.setOut(stdout);
        }

        assertTrue(printed.toString().contains("usage: mv smali to smaller dex"));
        // Without -d the run stops at usage before any output folder is made.
        assertFalse(out.exists());
    }

    @Test
    public void filterPrefixesKeepClassesAndEmptyEntriesMatchNothing() throws IOException {
        File dir = tmp.newFolder("in");
        File classes = dex(new File(dir, "classes.dex"), "Lkeep/A;" + OBJECT, "Lp/B;" + OBJECT, "Lp/C;" + OBJECT, "Lp/D;" + OBJECT);
        File out = new File(dir, "out");

        // The filter string splits into "Lkeep/", an empty entry and "Lnone/"; only the first
        // matches a class, so A is skipped and B and C, six methods, cover the five to move,
        // leaving D.
        Main.main(new String[]{"-d", classes.getPath(), "-o", out.getPath(), "-m", "2007", "-f", "Lkeep/;;Lnone/"});

        assertTrue(exists(new File(dir, "classes"), "keep/A", "p/D"));
        assertTrue(exists(out, "p/B", "p/C"));
    }

    @Test
    public void subclassesAndImplementersFollowMovedClasses() throws IOException {
        File dir = tmp.newFolder("in");
        File classes = dex(new File(dir, "classes.dex"), "Lp/A;" + OBJECT, "interface abstract Lp/I;" + OBJECT,
                "Lp/S; .super Lp/A;", "Lp/T;" + OBJECT + " .implements Lp/I;", "Lp/Z;" + OBJECT);
        File out = new File(dir, "out");

        // 15 method ids against a limit of 9: A and I cover the 6 to move, S and T follow them.
        int moved = Main.mv_smali_v2(classes.getPath(), 9, new ArrayList<String>(), out.getPath());

        assertEquals(6, moved);
        assertTrue(exists(out, "p/A", "p/I", "p/S", "p/T"));
        assertTrue(exists(new File(dir, "classes"), "p/Z"));
    }

    @Test
    public void smallDexOrPathWithoutClassesMovesNothing() throws IOException {
        File dir = tmp.newFolder("in");
        File classes = dex(new File(dir, "classes.dex"), "Lp/A;" + OBJECT, "Lp/B;" + OBJECT);
        File other = dex(new File(dir, "other.dex"), "Lp/A;" + OBJECT, "Lp/B;" + OBJECT);
        File out = new File(dir, "out");

        // Six method ids against a limit of 6 leave nothing to move, so 0 comes back.
        assertEquals(0, Main.mv_smali_v2(classes.getPath(), 6, new ArrayList<String>(), out.getPath()));
        // Here the limit of 1 would force moves, yet a dex path without "classes" in it still
        // returns 0.
        assertEquals(0, Main.mv_smali_v2(other.getPath(), 1, new ArrayList<String>(), out.getPath()));
        // Neither call may create the output folder or the sibling smali folder.
        assertFalse(out.exists());
        assertFalse(new File(dir, "classes").exists());
    }
}
