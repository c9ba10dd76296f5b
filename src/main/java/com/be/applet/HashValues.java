/*
 * Pairs an SHA digest with an MD5 digest as byte arrays.
 */
package com.be.applet;

class HashValues {
  byte[] sha;
  byte[] md5;

  HashValues(byte[] sha, byte[] md5) {
    this.sha = sha;
    this.md5 = md5;
  }
}
