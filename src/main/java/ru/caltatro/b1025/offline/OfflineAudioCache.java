/*
 * Downloads, encrypts, stores, reads back and deletes offline audio entries. cache streams an HTTP
 * download through a SHA-256 digest and an AES-GCM cipher into temp files, checks the digest,
 * writes the metadata and renames both files into place under the object's lock. status,
 * findPlayableMetadata and readAudio read entries back, and requireValidLease checks expiresAt
 * against the clock. The epoch passed to cache is checked against the shared fence on every
 * downloaded chunk and again at commit, and cancelInFlightWrites acts through that same fence. The
 * removal methods share the lock with commit.
 */
package ru.caltatro.b1025.offline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Offline copies of compositions in app-private storage. An entry is "NAME.bin", a 12-byte IV
 * followed by the AES-256-GCM ciphertext and 128-bit tag of the audio, and "NAME.json", its
 * metadata, where NAME is the hex SHA-256 of the compositionId. The key is 32 random bytes made
 * once in the no-backup folder.
 */
final class OfflineAudioCache {
  /**
   * Fixed parameters of the stored format: readAudio splits the IV off the first 12 bytes and
   * expects a 128-bit tag, so changing them makes existing entries unreadable.
   */
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;
  /** ISO-8601 instant with Z or a +hh:mm offset; java.time is not available on API 22. */
  private static final Pattern INSTANT = Pattern.compile(
    "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(Z|([+-])(\\d{2}):(\\d{2}))");

  /**
   * One generator supplies both the key bytes and a fresh random IV for every write, so each entry
   * is encrypted under its own IV with the one shared key.
   */
  private final SecureRandom random = new SecureRandom();
  /**
   * Carries the write epochs: cache checks its epoch here while downloading, and commit checks it
   * again under the lock.
   */
  private final CacheWriteFence fence = new CacheWriteFence();
  private final File dir;
  private final SecretKeySpec key;

  /**
   * Called synchronously from cache after each chunk is written, with the running byte count. An
   * exception it throws ends the download, and the temp files are deleted.
   */
  interface ProgressListener {
    /** totalBytes is negative when the server sent no length. */
    void onProgress(long receivedBytes, long totalBytes);
  }

  /**
   * The contents of an entry's JSON file. cache sets offlineRole to "main", issuedAt to the
   * download time and plaintextBytes to the bytes received, and readMetadata requires every key to
   * be present.
   */
  static final class Metadata {
    final String compositionId;
    final String mime;
    final String sha256;
    final String offlineRole;
    final String issuedAt;
    final String expiresAt;
    final String title;
    final long plaintextBytes;

    Metadata(String compositionId, String mime, String sha256, String offlineRole, String issuedAt, String expiresAt, String title, long plaintextBytes) {
      this.compositionId = compositionId;
      this.mime = mime;
      this.sha256 = sha256;
      this.offlineRole = offlineRole;
      this.issuedAt = issuedAt;
      this.expiresAt = expiresAt;
      this.title = title;
      this.plaintextBytes = plaintextBytes;
    }
  }

  OfflineAudioCache(Context context) throws IOException {
    dir = new File(context.getFilesDir(), "offline-audio");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
    // Entries live under the files directory while the key stays in the no-backup directory, so a
    // backup of the entries holds no key. The key is made only when its file is absent and is then
    // always read back from the file, so every instance uses the same key.
    File keyFile = new File(context.getNoBackupFilesDir(), "offline-audio.key");
    if (!keyFile.exists()) {
      byte[] fresh = new byte[32];
      random.nextBytes(fresh);
      // Written beside and renamed, so a crash never leaves a truncated key.
      File temp = new File(keyFile.getPath() + ".tmp");
      writeFile(temp, fresh);
      if (!temp.renameTo(keyFile)) throw new IOException("Cannot store the cache key");
    }
    // The 32 stored bytes make an AES-256 key.
    key = new SecretKeySpec(readFile(keyFile), "AES");
  }

  /**
   * Taken before a download starts and passed to cache as writeEpoch.
   */
  long captureWriteEpoch() {
    return fence.capture();
  }

  void cancelInFlightWrites() {
    fence.cancel();
  }

  Metadata cache(String compositionId, String url, String authorization, String mime, String sha256, String expiresAt, String title, Uri trustedWebOrigin, ProgressListener progressListener, long writeEpoch) throws IOException {
    // Validates expiresAt before any network work, so a malformed instant fails without a
    // download.
    parseInstant(expiresAt);
    // The temp names sit beside the final ones under the hashed name, so commit is a rename within
    // one directory.
    String name = fileName(compositionId);
    File audioTemp = new File(dir, name + ".bin.tmp");
    File metadataTemp = new File(dir, name + ".json.tmp");
    HttpURLConnection connection = null;
    try {
      URL source = new URL(url);
      // The token goes only to the origin of the page that asked for the download.
      if (!sameOrigin(source, trustedWebOrigin)) throw new IOException("Audio URL is not on the page's origin");
      connection = (HttpURLConnection) source.openConnection();
      // An empty authorization sends the request without the header.
      if (!authorization.isEmpty()) connection.setRequestProperty("Authorization", authorization);
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) throw new IOException("Audio download failed with HTTP " + status);
      // The content length, or -1 if the server sent none, is passed unchanged to every progress
      // call.
      long total = connection.getContentLength();
      byte[] iv = new byte[IV_BYTES];
      random.nextBytes(iv);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
      // The digest runs over the plaintext as received, so sha256 is checked against the server's
      // bytes, not the encrypted file.
      MessageDigest digest = sha256();
      long received = 0;
      try (InputStream in = connection.getInputStream(); OutputStream file = new FileOutputStream(audioTemp)) {
        // The IV is written unencrypted ahead of the ciphertext, which is where readAudio reads it
        // back from.
        file.write(iv);
        OutputStream out = new CipherOutputStream(file, cipher);
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = in.read(buffer)) != -1;) {
          // A cancel stops the download here rather than only at commit.
          if (!fence.isCurrent(writeEpoch)) throw new IOException("Cache write cancelled");
          digest.update(buffer, 0, read);
          out.write(buffer, 0, read);
          received += read;
          progressListener.onProgress(received, total);
        }
        // Closing writes the GCM tag.
        out.close();
      }
      // Checked only after the whole file is written. On a mismatch the finally block deletes both
      // temp files and nothing is committed.
      if (!hex(digest.digest()).equalsIgnoreCase(sha256)) throw new IOException("Downloaded audio does not match sha256");
      // received, the plaintext length, becomes plaintextBytes. issuedAt is the current time in
      // UTC, with milliseconds.
      Metadata metadata = new Metadata(compositionId, mime, sha256, "main", formatInstant(System.currentTimeMillis()), expiresAt, title, received);
      // The metadata is written before commit so that both renames can happen together under the
      // lock.
      writeFile(metadataTemp, toJson(metadata));
      commit(name, audioTemp, metadataTemp, writeEpoch);
      return metadata;
    } catch (GeneralSecurityException err) {
      throw new IOException("Cannot encrypt cached audio", err);
    } finally {
      if (connection != null) connection.disconnect();
      // After a commit both are gone already; otherwise this discards the partial write.
      audioTemp.delete();
      metadataTemp.delete();
    }
  }

  /**
   * Reads the metadata only. A missing entry fails with the IOException from opening its file, and
   * the audio file is not checked.
   */
  Metadata status(String compositionId) throws IOException {
    return readMetadata(new File(dir, fileName(compositionId) + ".json"));
  }

  /** Returns the milliseconds left on the lease. */
  long requireValidLease(Metadata metadata) throws IOException {
    // Example: an expiresAt one minute ahead returns about 60000. At or past that instant the
    // difference is zero or negative, and the lease exception is thrown instead.
    long remaining = parseInstant(metadata.expiresAt) - System.currentTimeMillis();
    if (remaining <= 0) throw new OfflineLeaseExpiredException("Offline lease expired at " + metadata.expiresAt);
    return remaining;
  }

  /** Any cached entry whose lease is still valid. */
  Metadata findPlayableMetadata() throws IOException {
    // The order follows listFiles, which is unspecified, so with several playable entries any one
    // may be returned. Temp files end in .tmp and are skipped, and unreadable or expired entries
    // are passed over.
    for (File file : files()) {
      if (!file.getName().endsWith(".json")) continue;
      try {
        Metadata metadata = readMetadata(file);
        requireValidLease(metadata);
        return metadata;
      } catch (IOException ignored) {}
    }
    throw new IOException("No playable offline audio");
  }

  /** The decrypted audio; a missing, unreadable or tampered file is reported as corrupt. */
  byte[] readAudio(String compositionId) throws CorruptOfflineCacheException {
    try {
      byte[] stored = readFile(new File(dir, fileName(compositionId) + ".bin"));
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // A file shorter than 12 bytes makes this constructor throw IllegalArgumentException, which
      // the catch turns into a corrupt-cache error.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, stored, 0, IV_BYTES));
      // doFinal checks the tag over the whole ciphertext and throws on a mismatch, so tampered
      // audio never reaches the caller.
      return cipher.doFinal(stored, IV_BYTES, stored.length - IV_BYTES);
    } catch (IOException | GeneralSecurityException | IllegalArgumentException err) {
      throw new CorruptOfflineCacheException("Cannot decrypt cached audio for " + compositionId, err);
    }
  }

  synchronized boolean remove(String compositionId) {
    String name = fileName(compositionId);
    // The metadata delete runs first and the audio delete sits left of ||, so both deletes always
    // run. The result is true if either file was deleted.
    boolean removed = new File(dir, name + ".json").delete();
    return new File(dir, name + ".bin").delete() || removed;
  }

  /** Returns the number of entries removed. */
  synchronized int removeAllExcept(String compositionId) {
    // The prefix NAME. keeps this entry's .bin and .json files and their .tmp files, and deletes
    // everything else.
    return removeFiles(fileName(compositionId) + ".");
  }

  /** Returns the number of entries removed. */
  synchronized int removeAll() {
    return removeFiles(null);
  }

  /**
   * The fence check and the renames share the lock with removal, so a removal that follows a
   * cancel cannot miss an entry committed in between.
   */
  private synchronized void commit(String name, File audioTemp, File metadataTemp, long writeEpoch) throws IOException {
    // A cancelled epoch is rejected here even after a complete download, and the caller's finally
    // block then deletes both temp files.
    if (!fence.isCurrent(writeEpoch)) throw new IOException("Cache write cancelled");
    if (!audioTemp.renameTo(new File(dir, name + ".bin")) || !metadataTemp.renameTo(new File(dir, name + ".json"))) {
      throw new IOException("Cannot store cached audio");
    }
  }

  /** Deletes every file not starting with keepPrefix (null keeps none), temp files included. */
  private int removeFiles(String keepPrefix) {
    int removed = 0;
    for (File file : files()) {
      if (keepPrefix != null && file.getName().startsWith(keepPrefix)) continue;
      // Only deleted .json files are counted, so an entry with both files counts once and temp
      // files count zero.
      if (file.delete() && file.getName().endsWith(".json")) removed++;
    }
    return removed;
  }

  private File[] files() {
    File[] files = dir.listFiles();
    // listFiles returns null on an I/O error, and the empty array lets the callers' loops run
    // without a check.
    return files == null ? new File[0] : files;
  }

  private static boolean sameOrigin(URL url, Uri origin) {
    // Scheme and host are compared without case, and ports are compared after defaulting. An https
    // URL without a port therefore matches an https origin on port 443, while http and https never
    // match.
    return url.getProtocol().equalsIgnoreCase(origin.getScheme())
      && url.getHost().equalsIgnoreCase(origin.getHost())
      && effectivePort(url.getProtocol(), url.getPort()) == effectivePort(origin.getScheme(), origin.getPort());
  }

  /** An absent port (-1) means the scheme's default. */
  private static int effectivePort(String scheme, int port) {
    if (port != -1) return port;
    if ("http".equalsIgnoreCase(scheme)) return 80;
    // Other schemes map to -1, so two default ports of the same unknown scheme compare equal.
    return "https".equalsIgnoreCase(scheme) ? 443 : -1;
  }

  private static long parseInstant(String value) throws IOException {
    // Groups 1 to 6 are the date and time fields, 7 is the fraction, 9 is the offset sign, and 10
    // and 11 are the offset hours and minutes. Group 9 is null for Z.
    Matcher match = INSTANT.matcher(value);
    if (!match.matches()) throw new IOException("Not an ISO-8601 instant: " + value);
    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
    calendar.setLenient(false);
    // clear zeroes every field, including milliseconds, which the set below leaves alone. Without
    // it, the current time's milliseconds would leak into the result.
    calendar.clear();
    // Calendar months are zero-based, hence the minus one. A fraction of 5 is padded to 500 and
    // gives 500 ms, while 123456 gives 123 ms.
    calendar.set(number(match, 1), number(match, 2) - 1, number(match, 3), number(match, 4), number(match, 5), number(match, 6));
    // Digits past milliseconds are dropped.
    if (match.group(7) != null) calendar.set(Calendar.MILLISECOND, Integer.parseInt((match.group(7) + "00").substring(0, 3)));
    long millis;
    try {
      // Non-lenient, so an out-of-range field such as month 13 throws here.
      millis = calendar.getTimeInMillis();
    } catch (IllegalArgumentException err) {
      throw new IOException("Not an ISO-8601 instant: " + value, err);
    }
    if (match.group(9) == null) return millis;
    // The regex takes any two digits, so offset hours above 18 or minutes above 59 are refused
    // here.
    if (number(match, 10) > 18 || number(match, 11) > 59) throw new IOException("Not an ISO-8601 instant: " + value);
    // Example: +03:30 gives (3*60+30)*60000 = 12,600,000 ms. Local time is ahead of UTC by that
    // amount, so it is subtracted, and a minus sign adds it instead.
    long offset = (number(match, 10) * 60L + number(match, 11)) * 60_000L;
    return "+".equals(match.group(9)) ? millis - offset : millis + offset;
  }

  private static int number(Matcher match, int group) {
    return Integer.parseInt(match.group(group));
  }

  private static String formatInstant(long millis) {
    // The output is always UTC with exactly three fraction digits and a Z, a form that
    // parseInstant accepts.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static String fileName(String compositionId) {
    // Any id becomes 64 lowercase hex characters, so even an id with slashes maps to one flat file
    // name of fixed length.
    return hex(sha256().digest(compositionId.getBytes(StandardCharsets.UTF_8)));
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException err) {
      // Java platforms are required to provide SHA-256, so this is not expected to be reached.
      throw new IllegalStateException(err);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    // Each byte becomes two lowercase hex digits, high nibble first. Masking with 15 removes the
    // sign extension, so byte -1 gives ff.
    for (byte value : bytes) out.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
    return out.toString();
  }

  private static byte[] toJson(Metadata metadata) throws IOException {
    try {
      return new JSONObject()
        .put("compositionId", metadata.compositionId)
        .put("mime", metadata.mime)
        .put("sha256", metadata.sha256)
        .put("offlineRole", metadata.offlineRole)
        .put("issuedAt", metadata.issuedAt)
        .put("expiresAt", metadata.expiresAt)
        .put("title", metadata.title)
        .put("plaintextBytes", metadata.plaintextBytes)
        .toString()
        .getBytes(StandardCharsets.UTF_8);
    } catch (JSONException err) {
      throw new IOException(err);
    }
  }

  private static Metadata readMetadata(File file) throws IOException {
    try {
      // getString and getLong throw JSONException when a key is missing, which is reported as
      // unreadable metadata.
      JSONObject json = new JSONObject(new String(readFile(file), StandardCharsets.UTF_8));
      return new Metadata(
        json.getString("compositionId"),
        json.getString("mime"),
        json.getString("sha256"),
        json.getString("offlineRole"),
        json.getString("issuedAt"),
        json.getString("expiresAt"),
        json.getString("title"),
        json.getLong("plaintextBytes"));
    } catch (JSONException err) {
      throw new IOException("Unreadable cache metadata " + file.getName(), err);
    }
  }

  private static byte[] readFile(File file) throws IOException {
    // The array is sized from the file's current length and filled with readFully, which throws
    // EOFException if the file has shrunk in the meantime.
    byte[] bytes = new byte[(int) file.length()];
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      in.readFully(bytes);
    }
    return bytes;
  }

  private static void writeFile(File file, byte[] bytes) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
  }
}
