package app.core.forum;

public class CredentialStore {
}
