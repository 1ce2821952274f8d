/*
 * Splits an oversized dex by moving whole classes out of its decoded smali tree into a new
 * directory. main parses options through CommandArgs and calls mv_smali_v2, which reads the dex
 * with the com.android.dex reader, runs apktool into a sibling directory and moves smali files
 * class by class until the moved method count covers the excess over the limit. It then also moves
 * direct subclasses and implementers of the moved types. mvSmali does each file move, guarded by
 * isInside, and runCMD runs every external step. main_v1 and mv_smali drive a directory-based flow
 * that also reassembles the results.
 */
package com.misarel;

import com.android.dex.ClassData;
import com.android.dex.ClassDef;
import com.android.dex.Dex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main {

    /**
     * Runs the command through Runtime.exec, which splits the string on whitespace, and echoes its
     * standard output line by line until that stream ends; standard error and the exit code are
     * not read.
     */
    public static void runCMD(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;

            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
            if (br != null) {
                br.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves one class's smali file from filedir to the same relative path under newDir. class_name
     * is a type descriptor: "Lcom/a/B;" gives class_path "com/a/B", source filedir/com/a/B.smali
     * and target directory newDir/com/a/, which is created before the rename. Nothing happens if
     * either path resolves outside its base, and a failed rename is ignored.
     */
    public static void mvSmali(String class_name, String newDir, String filedir) {
        String class_path = class_name.substring(1, class_name.length() - 1);
        String class_smali_name = newDir + File.separator + class_path;
        String[] class_smali_parts = class_smali_name.split("/");
        // Cuts off the last path segment and keeps the trailing slash: "out/com/a/B" minus "B" is
        // "out/com/a/".
        String class_smali_dir = class_smali_name.substring(0, class_smali_name.length() - class_smali_parts[class_smali_parts.length - 1].length());
        File file_from = new File(filedir + File.separator + class_path + ".smali");
        File file_to = new File(newDir + File.separator + class_path + ".smali");
        if (!isInside(new File(filedir), file_from) || !isInside(new File(newDir), file_to)) {
            return;
        }
        new File(class_smali_dir).mkdirs();
        file_from.renameTo(file_to);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first; the
     * appended separator keeps "/out2" from counting as inside "/out". An IOException counts as
     * outside.
     */
    private static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * Per-file step used by main_v1, where len is the number of dex files, so moved classes go to
     * classes(len+1). Returns the method count moved, or 0 when the path lacks "/classes", the dex
     * cannot be read or it has no more than max method ids. After moving, the input dex is renamed
     * with a _back suffix, freeing its path for main_v1's rebuild.
     */
    public static int mv_smali(String filepath, int len, int max, List<String> filter) {
        int indexOf = filepath.lastIndexOf("/classes");
        if (indexOf == -1) {
            return 0;
        }
        Dex dex = null;
        try {
            dex = new Dex(new File(filepath));
        }
        catch (Exception e) {
            return 0;
        }
        int moved_method = 0;

        int size = dex.methodIds().size();

        System.out.println("this file:" + filepath + " method size=" + size);
        if (size > max) {
            List<Integer> moved_class_id = new ArrayList<Integer>();
            // The smali directory is the path up to the first dot in the file name, so
            // /in/classes2.dex decodes into /in/classes2.
            String filedir = filepath.replaceFirst("\\.[^/]*$", "");
            runCMD("rm -rf " + filedir);
            runCMD("apktool bs " + filepath + " -o " + filedir);
            // Keeps the path through the last "/classes" (8 characters) and appends len+1, so
            // "/in/classes2.dex" with len 3 gives "/in/classes4".
            String newDir = filepath.substring(0, indexOf + 8) + (len + 1);
            runCMD("mkdir " + newDir);
            Iterable<ClassDef> classDefs = dex.classDefs();
            for (ClassDef classDef : classDefs) {
                int classDataOffset = classDef.getClassDataOffset();
                // An offset of 0 means the class has no class data in this dex, so there is
                // nothing for readClassData to read.
                if (classDataOffset == 0) {
                    continue;
                }
                String class_name = dex.typeNames().get(classDef.getTypeIndex());

                int supertypeIndex = classDef.getSupertypeIndex();

                boolean is_filter_class = false;
                String super_class_name = dex.typeNames().get(supertypeIndex);
                for (int i = 0; i < filter.size(); i++) {
                    // Empty prefixes, as from a leading or doubled semicolon in -f, are skipped,
                    // since every descriptor starts with the empty string.
                    if (!filter.get(i).equals("") && class_name.startsWith(filter.get(i))) {
                        System.out.println("过滤类：" + class_name + "    不处理");
                        is_filter_class = true;
                        break;
                    }
                }
                if (is_filter_class) {
                    continue;
                }
                ClassData classData = dex.readClassData(classDef);
                ClassData.Method[] methods = classData.allMethods();

                int method_length = methods.length;

                System.out.println(class_name + "  extend " + super_class_name + " :  " + method_length);

                // Checked before each move, so the last class moved can overshoot: with 70000 ids
                // and max 63536 the target is 6464, and a class taking the count from 6400 to 6480
                // is still moved.
                if (moved_method >= dex.methodIds().size() - max) {

                    System.out.println("移动的方法数 已经够了。不移动了");
                    break;
                }
                moved_class_id.add(classDef.getTypeIndex());

                mvSmali(class_name, newDir, filedir);
                moved_method += method_length;

                System.out.println("已经移除 " + moved_method + " 个函数。一共需要移除：" + (dex.methodIds().size() - max) + " 个函数");
            }

            // Second pass over all class definitions: a class whose direct superclass or an
            // interface is a first-pass type is moved too, without consulting the filter, the
            // class data offset or the count. Types moved here are not added to moved_class_id, so
            // a deeper descendant is only caught when its own parent was moved in the first pass.
            for (ClassDef classDef : classDefs) {
                int supertypeIndex = classDef.getSupertypeIndex();

                for (int i = 0; i < moved_class_id.size(); i++) {
                    if (supertypeIndex == moved_class_id.get(i)) {
                        String class_name = dex.typeNames().get(classDef.getTypeIndex());
                        mvSmali(class_name, newDir, filedir);
                        System.out.println("有子类没有移动。(继承)重新移动:" + class_name);
                        break;
                    }
                    short[] interfaces = classDef.getInterfaces();
                    for (int j = 0; j < interfaces.length; j++) {
                        // Interface indices are unsigned 16-bit values held in shorts; the mask
                        // turns (short)-1 into 65535 before comparing with the int type index.
                        if ((interfaces[j] & 0xffff) == moved_class_id.get(i)) {
                            String class_name = dex.typeNames().get(classDef.getTypeIndex());
                            mvSmali(class_name, newDir, filedir);
                            System.out.println("有子类没有移动。（接口）重新移动:" + class_name);
                            // This break ends only the interface scan, so the outer loop keeps
                            // comparing the same class with the remaining moved ids.
                            break;
                        }
                    }

                }

            }
            runCMD("mv " + filepath + " " + filepath + "_back");
            return moved_method;

        }
        else {
            System.out.println("dex方法数太少，不移除");
            return 0;
        }
    }

    /**
     * Flow used by main: the same selection as mv_smali, but newDir comes from the caller, the
     * decode directory is not cleared first and the input dex stays in place. The guard looks for
     * the first "/classes" rather than the last, and only to reject paths without one.
     */
    public static int mv_smali_v2(String filepath, int max, List<String> filter, String newDir) {
        int indexOf = filepath.indexOf("/classes");
        if (indexOf == -1) {
            return 0;
        }
        Dex dex = null;
        try {
            dex = new Dex(new File(filepath));
        }
        catch (Exception e) {
            return 0;
        }
        int moved_method = 0;

        int size = dex.methodIds().size();

        System.out.println("this file:" + filepath + " method size=" + size);
        if (size > max) {
            List<Integer> moved_class_id = new ArrayList<Integer>();
            String filedir = filepath.replaceFirst("\\.[^/]*$", "");

            runCMD("apktool bs " + filepath + " -o " + filedir);
            runCMD("mkdir " + newDir);
            Iterable<ClassDef> classDefs = dex.classDefs();
            for (ClassDef classDef : classDefs) {
                int classDataOffset = classDef.getClassDataOffset();
                if (classDataOffset == 0) {
                    continue;
                }
                String class_name = dex.typeNames().get(classDef.getTypeIndex());

                int supertypeIndex = classDef.getSupertypeIndex();

                boolean is_filter_class = false;
                String super_class_name = dex.typeNames().get(supertypeIndex);
                for (int i = 0; i < filter.size(); i++) {
                    if (!filter.get(i).equals("") && class_name.startsWith(filter.get(i))) {
                        System.out.println("过滤类：" + class_name + "    不处理");
                        is_filter_class = true;
                        break;
                    }
                }
                if (is_filter_class) {
                    continue;
                }
                ClassData classData = dex.readClassData(classDef);
                ClassData.Method[] methods = classData.allMethods();

                int method_length = methods.length;

                System.out.println(class_name + "  extend " + super_class_name + " :  " + method_length);

                // Same stop rule as mv_smali, so the moved count can exceed the excess by up to
                // one class's methods.
                if (moved_method >= dex.methodIds().size() - max) {

                    System.out.println("移动的方法数 已经够了。不移动了");
                    break;
                }
                moved_class_id.add(classDef.getTypeIndex());

                mvSmali(class_name, newDir, filedir);
                moved_method += method_length;

                System.out.println("已经移除 " + moved_method + " 个函数。一共需要移除：" + (dex.methodIds().size() - max) + " 个函数");
            }

            for (ClassDef classDef : classDefs) {
                int supertypeIndex = classDef.getSupertypeIndex();

                for (int i = 0; i < moved_class_id.size(); i++) {
                    if (supertypeIndex == moved_class_id.get(i)) {
                        String class_name = dex.typeNames().get(classDef.getTypeIndex());
                        mvSmali(class_name, newDir, filedir);
                        System.out.println("有子类没有移动。(继承)重新移动:" + class_name);
                        break;
                    }
                    short[] interfaces = classDef.getInterfaces();
                    for (int j = 0; j < interfaces.length; j++) {
                        if ((interfaces[j] & 0xffff) == moved_class_id.get(i)) {
                            String class_name = dex.typeNames().get(classDef.getTypeIndex());
                            mvSmali(class_name, newDir, filedir);
                            System.out.println("有子类没有移动。（接口）重新移动:" + class_name);
                            break;
                        }
                    }

                }

            }


            // The count covers first-pass classes only; files moved in the second pass add nothing
            // to it.
            return moved_method;

        }
        else {
            System.out.println("dex方法数太少，不移除");
            return 0;
        }
    }


    /**
     * Here -d names a single dex file and -o the directory that receives the moved smali tree;
     * getMaxMethod already holds the limit lowered by 2000. The count returned by mv_smali_v2 is
     * discarded.
     */
    public static void main(String[] args) throws IOException {
        //解析参数
        if (!CommandArgs.getInstance().processArgs(args)) {
            CommandArgs.getInstance().usage();
            return;
        }

        String outputDir = CommandArgs.getInstance().getOutputDir();
        //创建输出目录
        runCMD("mkdir " + outputDir);

         /*移动dex*/
        mv_smali_v2(CommandArgs.getInstance().getInDexes(), CommandArgs.getInstance().getMaxMethod(), CommandArgs.getInstance().getFilter_class(),CommandArgs.getInstance().getOutputDir());

    }



    /**
     * Directory-based flow: -d names a folder, and every file whose name contains "classes" goes
     * through mv_smali into a shared folder classes(N+1). Each changed dex is rebuilt from its
     * smali with apktool, and the resulting dex files are moved into the output directory.
     */
    public static void main_v1(String[] args) throws IOException {

        if (!CommandArgs.getInstance().processArgs(args)) {
            CommandArgs.getInstance().usage();
            return;
        }

        String outputDir = CommandArgs.getInstance().getOutputDir();
        //创建输出目录
        runCMD("rm -rf " + outputDir);
        runCMD("mkdir " + outputDir);

        File[] files = new File(CommandArgs.getInstance().getInDexes()).listFiles();
        List<File> fileList = new ArrayList<>();
        fileList.addAll(Arrays.asList(files));
        //只保留名称含 classes 的文件
        for (int i = 0; i < fileList.size(); i++) {
            if (!fileList.get(i).getName().contains("classes")) {
                // Stepping i back after a removal keeps the next file, which shifted into slot i,
                // from being skipped.
                fileList.remove(i);
                i--;
            }
        }

        // With two matching files this is <in>/classes3; mv_smali builds its folder name from the
        // same len+1.
        String newDir = CommandArgs.getInstance().getInDexes() + "/classes" + (fileList.size() + 1);

        runCMD("rm -rf " + newDir);

        /*移动dex*/
        for (int i = 0; i < fileList.size(); i++) {

            int moved_method = mv_smali(fileList.get(i).getAbsolutePath(), fileList.size(), CommandArgs.getInstance().getMaxMethod() , CommandArgs.getInstance().getFilter_class());

            if (moved_method != 0) {
                // For "/in/classes2.dex" this rebuilds "/in/classes2" into "/in/classes2.dex", the
                // path moved on the next line, after mv_smali renamed the original to _back.
                String file = fileList.get(i).getAbsolutePath().replaceFirst("\\.[^/]*$", "");
                runCMD("apktool s " + file + " -o " + file + ".dex");
            }
            // Runs for every file, rebuilt or not, so unchanged dex files also end up in the
            // output directory.
            runCMD("mv " + fileList.get(i).getAbsolutePath() + "  " + CommandArgs.getInstance().getOutputDir());
        }
        runCMD("apktool s " + newDir + " -o " + newDir + ".dex");

        runCMD("mv " + newDir + ".dex  " + CommandArgs.getInstance().getOutputDir());
    }
}
