/*
 * Builds and checks stream addresses. candidates() returns an ordered, de-duplicated list of URLs
 * to try for one item, while playable() and hls() classify a URL. second() and secondParts() write
 * and read the internal owi-second scheme.
 */
package com.torlafen.plus;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class StreamUrls {
  /**
   * Form encoding writes spaces as '+', so they are changed to %20 for use in a path segment; for
   * example, "a b" becomes "a%20b".
   */
  static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (Exception error) { throw new IllegalArgumentException(); } }
  /**
   * Accepts only http or https URLs with a host and no user-info; any text that URI cannot parse
   * gives false.
   */
  static boolean playable(String url) { try { URI uri = new URI(url); return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && uri.getUserInfo() == null; } catch (Exception error) { return false; } }
  static List<String> candidates(String base, String username, String password, String kind, String id, String extension, String direct) {
    String type = kind.equals("live") ? "live" : kind.equals("episode") ? "series" : "movie";
    // An extension of 1 to 8 letters or digits is kept. Otherwise live items fall back to ts and
    // all others to mp4.
    String suffix = extension.matches("[a-zA-Z0-9]{1,8}") ? extension : kind.equals("live") ? "ts" : "mp4";
    String path = base.replaceAll("/+$", "") + "/" + type + "/" + encode(username) + "/" + encode(password) + "/" + encode(id) + ".";
    LinkedHashSet<String> values = new LinkedHashSet<>();
    // Insertion order is the order to try: a playable direct URL first, then the built one. The
    // set drops a duplicate.
    if (playable(direct)) values.add(direct);
    values.add(path + suffix);
    // Live items add the other of ts and m3u8; for example, suffix ts gives …id.ts and then
    // …id.m3u8.
    if (kind.equals("live")) values.add(path + (suffix.equals("ts") ? "m3u8" : "ts"));
    return new ArrayList<>(values);
  }
  static boolean hls(String url) { try { return new URI(url).getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8"); } catch (Exception error) { return false; } }

  // Internal scheme for secondary sources: owi-second://host/id.extension, with the dot kept when
  // the extension is empty, so an id with a dot of its own parses back whole.
  static final String SECOND = "owi-second://";
  static String second(String host, String id, String extension) {
    return SECOND + host + "/" + id + "." + (extension == null ? "" : extension);
  }
  static boolean isSecond(String url) { return url != null && url.startsWith(SECOND); }
  static String[] secondParts(String url) {
    String rest = url.substring(SECOND.length());
    int slash = rest.indexOf('/');
    int dot = rest.lastIndexOf('.');
    String host = rest.substring(0, slash);
    String id = dot > slash ? rest.substring(slash + 1, dot) : rest.substring(slash + 1);
    String extension = dot > slash ? rest.substring(dot + 1) : "";
    return new String[] {host, id, extension};
  }
}
