package app.protection;

public class Diagnostics {
}
