/*
 * Part of the stand-in cloud service (see CloudService), which stands in for the mails its
 * sign-in service sends: one mail of the outbox, with the address, a subject and the link it
 * carries (a confirmation or password-reset link back to the stand-in).
 */
package stubs.server;

public record Mail(String to, String subject, String link) {}
