package mojo;

/**
 * Object type 6 of the data files; it has no fields.
 */
public class Animator extends Prototype
{
}
