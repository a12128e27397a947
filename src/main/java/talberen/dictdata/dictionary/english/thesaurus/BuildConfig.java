package talberen.dictdata.dictionary.english.thesaurus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
