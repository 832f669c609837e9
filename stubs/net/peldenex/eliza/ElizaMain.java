/*
 * Stand-in for the outside ELIZA engine, which no registry serves: a small engine of its own,
 * written from ElizaProc's calls, with only the two members it uses. The script format it reads
 * is described at the top of conf/ElizaScript.
 */
package net.peldenex.eliza;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ElizaMain {
	private List<Keyword> keywords = new ArrayList<Keyword>();
	private Rotation defaults = new Rotation();
	private Map<String, String> reflections = new HashMap<String, String>();

	/**
	 * Reads a script from a local path, or from a URL when local is false. Returns false when it
	 * can't be read.
	 */
	public boolean readScript(boolean local, String path) {
		try {
			InputStream in = local ? new FileInputStream(path) : new URL(path).openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			Keyword keyword = null;
			Pattern pattern = null;
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				int colon = line.indexOf(':');
				if (line.startsWith("#") || colon < 0) {
					continue;
				}
				String tag = line.substring(0, colon).trim();
				String[] words = words(line.substring(colon + 1));
				String text = line.substring(colon + 1).trim();
				if (tag.equals("default")) {
					defaults.texts.add(text);
				} else if (tag.equals("reflect") && words.length == 2) {
					reflections.put(words[0], words[1]);
				} else if (tag.equals("keyword") && words.length == 2) {
					keyword = new Keyword(words[0], Integer.parseInt(words[1]));
					keywords.add(keyword);
				} else if (tag.equals("pattern") && keyword != null) {
					pattern = new Pattern(words);
					keyword.patterns.add(pattern);
				} else if (tag.equals("reply") && pattern != null) {
					pattern.replies.texts.add(text);
				}
			}
			br.close();
			return true;
		} catch (IOException e) {
			System.err.println("ElizaMain: unable to read script " + path + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The highest-ranked keyword in the input with a matching pattern answers, with that
	 * pattern's replies in turn; otherwise the default replies in turn.
	 */
	public String processInput(String input) {
		String[] words = words(input);
		Keyword best = null;
		List<String> parts = new ArrayList<String>();
		Pattern chosen = null;
		for (Keyword k : keywords) {
			if ((best != null && k.rank <= best.rank) || !contains(words, k.word)) {
				continue;
			}
			for (Pattern p : k.patterns) {
				List<String> caught = new ArrayList<String>();
				if (match(p.words, 0, words, 0, caught)) {
					best = k;
					chosen = p;
					parts = caught;
					break;
				}
			}
		}
		if (chosen == null) {
			return defaults.next();
		}
		String reply = chosen.replies.next();
		for (int i = parts.size(); i > 0; i--) {
			reply = reply.replace("$" + i, reflect(parts.get(i - 1)));
		}
		return reply;
	}

	/** Lower case words, without punctuation other than apostrophes and the wildcard. */
	private static String[] words(String s) {
		String clean = s.toLowerCase().replaceAll("[^a-z0-9'* ]", " ").trim();
		return clean.length() == 0 ? new String[0] : clean.split(" +");
	}

	private static boolean contains(String[] words, String word) {
		for (String w : words) {
			if (w.equals(word)) {
				return true;
			}
		}
		return false;
	}

	/** A '*' takes the shortest run of words that lets the rest match; each run is caught. */
	private static boolean match(String[] pat, int pi, String[] words, int wi, List<String> caught) {
		if (pi == pat.length) {
			return wi == words.length;
		}
		if (pat[pi].equals("*")) {
			for (int end = wi; end <= words.length; end++) {
				caught.add(String.join(" ", java.util.Arrays.copyOfRange(words, wi, end)));
				if (match(pat, pi + 1, words, end, caught)) {
					return true;
				}
				caught.remove(caught.size() - 1);
			}
			return false;
		}
		return wi < words.length && pat[pi].equals(words[wi]) && match(pat, pi + 1, words, wi + 1, caught);
	}

	private String reflect(String part) {
		StringBuffer sb = new StringBuffer();
		for (String w : words(part)) {
			String r = reflections.get(w);
			sb.append(sb.length() == 0 ? "" : " ").append(r == null ? w : r);
		}
		return sb.toString();
	}

	private static class Rotation {
		List<String> texts = new ArrayList<String>();
		int next = 0;

		synchronized String next() {
			if (texts.isEmpty()) {
				return "";
			}
			return texts.get(next++ % texts.size());
		}
	}

	private static class Keyword {
		String word;
		int rank;
		List<Pattern> patterns = new ArrayList<Pattern>();

		Keyword(String word, int rank) {
			this.word = word;
			this.rank = rank;
		}
	}

	private static class Pattern {
		String[] words;
		Rotation replies = new Rotation();

		Pattern(String[] words) {
			this.words = words;
		}
	}
}
