package mojo;

/** Log handle (Platform.log). */
public class Log
{
}
