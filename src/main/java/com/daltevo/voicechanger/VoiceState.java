package com.daltevo.voicechanger;

// MainActivity keeps one VoiceState and reads none of it: the class has no members.
public class VoiceState {
}
