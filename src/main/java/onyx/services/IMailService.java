package onyx.services;

/** A mail service; ServiceManagerDefault offers none, which hides "Fehlerdatei senden". */
public interface IMailService {
}
