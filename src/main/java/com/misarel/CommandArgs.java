/*
 * Parses the tool's command line with Apache Commons CLI into one shared instance that Main reads
 * afterwards. -d and -o are required and kept as strings, -m becomes the method limit and -f a
 * list of class prefixes. processArgs must run before the getters hold values, and usage prints
 * help for the options that processArgs built.
 */
package com.misarel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CommandArgs {
    /**
     * Built by processArgs and read by usage; null until processArgs has run.
     */
    private Options options;

    private String inDexes;
    private String outputDir;


    public String getInDexes() {
        return inDexes;
    }

    public void setInDexes(String inDexes) {
        this.inDexes = inDexes;
    }


    public String getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    /**
     * Prefixes appended by setFilter_class; each call adds to the list rather than replacing it.
     */
    private List<String> filter_class = new ArrayList<String>();


    public List<String> getFilter_class() {
        return filter_class;
    }

    /**
     * Splits on semicolons, so "La/b;Lc/" adds "La/b" and "Lc/". A null argument, as when -f is
     * absent, leaves the list untouched.
     */
    public void setFilter_class(String filter_class) {
        if (filter_class != null) {
            String[] split = filter_class.split(";");
            List<String> strings = Arrays.asList(split);
            this.filter_class.addAll(strings);
        }
    }

    public int getMaxMethod() {
        return maxMethod;
    }

    public void setMaxMethod(int maxMethod) {
        // Stores 2000 below the given value, so the default of 65536 becomes 63536.
        this.maxMethod = maxMethod - 2000;
    }

    private int maxMethod;


    private static CommandArgs mInstance;

    private CommandArgs() {

    }

    /**
     * Lazily creates the single instance that every caller shares.
     */
    public static CommandArgs getInstance() {
        if (mInstance == null)
            mInstance = new CommandArgs();
        return mInstance;
    }


    public boolean processArgs(String[] args) {
        CommandLineParser parser = new DefaultParser();
        //创建 Options 对象 
        options = new Options();

        Option dexIn = Option.builder("d").required(true).hasArg()
                .desc("input dir for dex")
                .build();

        Option dexOut = Option.builder("o").required(true).hasArg()
                .desc("output dir")
                .build();

        options.addOption("m", "max", true, "set max method size of the new dex");
        options.addOption("f", "filter", true, "set filter class  of the new dex");
        options.addOption(dexIn);
        options.addOption(dexOut);

        //用来解析参数
        CommandLine line;
        try {
            // 解析 options 和 arguments 的 arg        
            line = parser.parse(options, args);
        }
        catch (Exception exp) {
            // Any parse failure, such as a missing -d or -o, returns false so the caller prints
            // usage.
            return false;
        }
        if (line.hasOption("h")) {
            return false;
        }

        setInDexes(line.getOptionValue("d"));
        setOutputDir(line.getOptionValue("o"));
        // -m is optional and defaults to 65536 before setMaxMethod lowers it; a non-numeric value
        // throws NumberFormatException here.
        setMaxMethod(Integer.parseInt(line.getOptionValue("m", "65536")));
        setFilter_class(line.getOptionValue("f"));
        return true;
    }

    public void usage() {
        //打印usage使用说明信息        
        HelpFormatter hf = new HelpFormatter();
        hf.printHelp("mv smali to smaller dex", options);

    }
}
