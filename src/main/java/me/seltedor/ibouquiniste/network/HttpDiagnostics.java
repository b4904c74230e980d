/*
 * Classifies HTTP traffic for diagnostic logging without keeping raw content. route maps a request
 * URL to a DetailLog.Route, and reply then uses that route to reduce a response body to a
 * DetailLog.Reply category. A caller is expected to call route first and pass its result to reply.
 */
package me.seltedor.ibouquiniste.network;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import me.seltedor.ibouquiniste.core.DetailLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HttpDiagnostics {
  /**
   * Only the host and path are compared, so query strings never affect the result. The host match
   * is case-sensitive. Any other host, unknown path or unparsable URL yields OTHER.
   */
  static DetailLog.Route route(String url) {
    try {
      URL parsed = new URL(url);
      if (!parsed.getHost().equals("books.example")) return DetailLog.Route.OTHER;
      return switch (parsed.getPath()) {
        case "/cloudstorage/register/add_new_user.php" -> DetailLog.Route.REGISTER;
        case "/cloudstorage/register/send_confirm_email.php" -> DetailLog.Route.CONFIRM_EMAIL;
        case "/cloudstorage/register/login.php" -> DetailLog.Route.LOGIN;
        case "/cloudstorage/register/reset_password.php" -> DetailLog.Route.RESET_PASSWORD;
        case "/cloudstorage/manage/get_library_snapshot.php" -> DetailLog.Route.SNAPSHOT;
        case "/cloudstorage/manage/get_users_books.php" -> DetailLog.Route.CATALOG;
        case "/cloudstorage/manage/is_book_exist.php" -> DetailLog.Route.OBJECT_EXISTS;
        case "/cloudstorage/settings/can_upload_book.php" -> DetailLog.Route.UPLOAD_PERMISSION;
        case "/cloudstorage/manage/link_book_to_user.php" -> DetailLog.Route.LINK;
        case "/cloudstorage/manage/add_new_book.php" -> DetailLog.Route.UPLOAD;
        case "/cloudstorage/manage/unlink_book_from_user.php" -> DetailLog.Route.UNLINK;
        case "/cloudstorage/manage/get_book_url.php" -> DetailLog.Route.BOOK_URL;
        case "/cloudstorage/manage/get_account_info.php" -> DetailLog.Route.ACCOUNT;
        case "/cloudstorage/manage/calc_current_subscription.php" -> DetailLog.Route.SUBSCRIPTION;
        // Read and write endpoints for the same data share one route, so both directions are
        // logged under a single category.
        case "/cloudstorage/manage/reading_position.php",
             "/cloudstorage/manage/update_reading_position.php" -> DetailLog.Route.POSITION;
        case "/cloudstorage/manage/get_bookmarks.php",
             "/cloudstorage/manage/save_bookmarks.php" -> DetailLog.Route.BOOKMARKS;
        case "/cloudstorage/manage/get_citates.php",
             "/cloudstorage/manage/save_citates.php" -> DetailLog.Route.QUOTES;
        default -> DetailLog.Route.OTHER;
      };
    } catch (MalformedURLException e) {
      return DetailLog.Route.OTHER;
    }
  }

  static DetailLog.Reply reply(DetailLog.Route route, String body) {
    Set<DetailLog.Route> privatePayloads = Set.of(
        DetailLog.Route.SNAPSHOT,
        DetailLog.Route.CATALOG,
        DetailLog.Route.OBJECT_EXISTS,
        DetailLog.Route.UPLOAD_PERMISSION,
        DetailLog.Route.LINK,
        DetailLog.Route.UPLOAD,
        DetailLog.Route.UNLINK,
        DetailLog.Route.POSITION);
    // Only routes in the set above have their bodies classified. Every other route, OTHER
    // included, gets OMITTED_PRIVATE without the body being inspected.
    if (!privatePayloads.contains(route)) return DetailLog.Reply.OMITTED_PRIVATE;
    // Trimming lets a reply such as " yes\n" match "yes" and a whitespace-only body count as
    // EMPTY.
    String value = body.trim();
    return switch (value) {
      case "yes" -> DetailLog.Reply.YES;
      case "no" -> DetailLog.Reply.NO;
      case "Success" -> DetailLog.Reply.SUCCESS;
      case "Need more fields" -> DetailLog.Reply.FIELDS_REQUIRED;
      case "" -> DetailLog.Reply.EMPTY;
      default -> {
        try {
          // A body starting with "{" is fully parsed. Valid JSON with an "error" key gives
          // JSON_ERROR, and unparsable text such as "{oops" throws into the MALFORMED branch
          // below.
          if (value.startsWith("{")) {
            yield new JSONObject(value).has("error")
                ? DetailLog.Reply.JSON_ERROR
                : DetailLog.Reply.JSON_OBJECT;
          }
          if (value.startsWith("[")) {
            // The array is built only to validate it: "[]" gives JSON_ARRAY, while "[1,2" throws
            // and gives MALFORMED.
            new JSONArray(value);
            yield DetailLog.Reply.JSON_ARRAY;
          }
          // Plain text outside the known words, such as "maybe", lands here.
          yield DetailLog.Reply.UNRECOGNIZED;
        } catch (JSONException e) {
          yield DetailLog.Reply.MALFORMED;
        }
      }
    };
  }
}
