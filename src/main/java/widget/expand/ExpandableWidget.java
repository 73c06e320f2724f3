package widget.expand;

/**
 * A View whose expanded state an ExpandableHelper keeps.
 */
public interface ExpandableWidget {}
