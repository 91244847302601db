/*
 * Declares an empty package-private class with no members.
 */
package com.daltavik.metapod;

class PodcastAsymCursorAdapter
{
}
