package mojo;

/** Plain base class of data records (iap.Product). */
public class Base
{
}
