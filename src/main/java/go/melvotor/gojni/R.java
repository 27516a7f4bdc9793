package go.melvotor.gojni;

public final class R {
    private R() {}
}
