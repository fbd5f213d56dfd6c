package go.valviza.gojni;

public final class R {
    private R() {
    }
}
