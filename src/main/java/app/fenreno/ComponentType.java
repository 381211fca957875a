package app.fenreno;

public final class ComponentType {
}
