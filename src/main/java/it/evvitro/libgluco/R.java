package it.evvitro.libgluco;

public final class R {

}
