package mojo;

/**
 * Object type 5 of the data files; it has no fields.
 */
public class Icon extends Prototype
{
}
