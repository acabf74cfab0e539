package obverix.dt205library;

/**
 * A GNetPlus key. The demo app holds one but calls nothing on it yet, so it has no members.
 */
public class GNetPlusKey
{
}
