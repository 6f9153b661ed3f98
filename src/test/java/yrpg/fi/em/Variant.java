package yrpg.fi.em;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Run;

/** A case that differs from a job's own data file in a few values: the file's text with those replaced, run as the runner runs a file. */
final class Variant {

    private final String path;
    private String text;

    private Variant(String path) throws Exception {
        this.path = path;
        this.text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    static Variant of(String path) throws Exception {
        return new Variant(path);
    }

    /** Replaces the first occurrence of {@code from}. */
    Variant replace(String from, String to) {
        return replace(from, null, to);
    }

    /** Replaces the text from the first occurrence of {@code from} up to, not including, the next {@code until}. */
    Variant replace(String from, String until, String to) {
        int start = text.indexOf(from);
        int end = start < 0 ? -1 : until == null ? start + from.length() : text.indexOf(until, start);
        if (end < 0) {
            throw new IllegalArgumentException(path + " holds no " + from + (until == null ? "" : " ... " + until));
        }
        text = text.substring(0, start) + to + text.substring(end);
        return this;
    }

    String run() throws Exception {
        return Run.run(JSON.parseObject(text, Feature.OrderedField));
    }
}
