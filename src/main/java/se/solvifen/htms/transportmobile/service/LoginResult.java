package se.solvifen.htms.transportmobile.service;

/**
 * The outcome of OrderService.login.
 */
public class LoginResult {
}
