package ovh.devcraft.smo.data.webrtc
