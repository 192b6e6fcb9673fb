package net.cynoro.chainchronicleTW.dev523.EasyMovie;

public final class R
{
    private R() {
    }
}
