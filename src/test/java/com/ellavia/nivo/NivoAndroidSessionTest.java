package com.ellavia.nivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.Security;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NivoAndroidSessionTest {
  /**
   * Sixty-four lowercase hex characters; UNKNOWN has the same shape but is not among the server's
   * invitations.
   */
  private static final String INVITE = "0123456789abcdef".repeat(4);
  private static final String UNKNOWN = "fedcba9876543210".repeat(4);
  private AccountServer server;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    Start.device();
    server = new AccountServer(Set.of(INVITE));
    activity = Start.launch();
  }

  @After
  public void stop() {
    // Frees the origin's port, which the next test's server binds again.
    server.stop();
  }

  private JSONObject prepare(final String path, final String invite) throws Exception {
    return Start.prepare(activity, new JSONObject().put("path", path).put("inviteToken", invite));
  }

  /** Asserts a URL with the ticket issued for INVITE and path; answers storedOnDevice. */
  private boolean opened(final String path, final String invite) throws Exception {
    final JSONObject data = prepare(path, invite).getJSONObject("data");
    final String prefix = System.getProperty("nivo.origin") + "/api/nivo-account/mobile/browser-open?id=";
    final String url = data.getString("url");
    assertTrue(url, url.startsWith(prefix));
    // The id after the prefix must be a key of server.tickets, whose value is the invite and
    // target, e.g. INVITE + " /yardim" for path "/yardim".
    assertEquals(INVITE + " " + path, server.tickets.get(url.substring(prefix.length())));
    return data.getBoolean("storedOnDevice");
  }

  private void refused(final String path, final String invite, final String code) throws Exception {
    final JSONObject answer = prepare(path, invite);
    assertFalse(answer.getBoolean("success"));
    assertEquals(code, answer.getJSONObject("error").getString("code"));
  }

  @Test
  public void theWebLayerReachesThePluginOnTheBridge() throws Exception {
    refused("/bilinmeyen", INVITE, "NIVO_SESSION_UNAVAILABLE");
  }

  @Test
  public void aFreshInvitationOpensAPageAndIsStoredEncrypted() throws Exception {
    assertTrue(opened("/yardim", INVITE));
    final String stored = activity.getSharedPreferences("nivo_private_site", Context.MODE_PRIVATE).getAll().toString();
    // Map.toString writes entries as key=value, so a token entry exists while the raw invite
    // appears nowhere in the preferences.
    assertTrue(stored, stored.contains("token=") && !stored.contains(INVITE));
  }

  @Test
  public void theRememberedInvitationOpensPagesInMemoryAndAfterARestart() throws Exception {
    opened("/hesabim", INVITE);
    opened("/basvurum", null);
    // The relaunch keeps the keystore provider and preferences, so null must still find the
    // remembered INVITE.
    activity = Start.launch();
    opened("/gizlilik", null);
  }

  @Test
  public void aFailedSaveStillOpensThePage() throws Exception {
    // Removing the provider makes saving fail; a URL must still come back, with storedOnDevice
    // false.
    Security.removeProvider("AndroidKeyStore");
    assertFalse(opened("/fiyat-al", INVITE));
  }

  @Test
  public void refusals() throws Exception {
    refused("/yardim", null, "NIVO_INVITE_REQUIRED");
    refused("/yardim", INVITE.toUpperCase(), "NIVO_INVITE_INVALID");
    refused("/yardim", INVITE.substring(1), "NIVO_INVITE_INVALID");
    opened("/yardim", INVITE);
    refused("/yardim", UNKNOWN, "NIVO_INVITE_INVALID");
    // Null still opens with INVITE, so the refused UNKNOWN did not replace the remembered invite;
    // this success also resets the server's refusal count to zero.
    opened("/kullanim-sartlari", null);
    // Exactly LIMIT (5) refusals in a row make the server answer 429 to the next try, even with
    // INVITE.
    for (int i = 0; i < AccountServer.LIMIT; i++) refused("/yardim", UNKNOWN, "NIVO_INVITE_INVALID");
    refused("/yardim", INVITE, "NIVO_SESSION_LIMIT");
    server.stop();
    refused("/yardim", INVITE, "NIVO_NETWORK_UNAVAILABLE");
  }
}
