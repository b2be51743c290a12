# Stand-in audio device for machines without a sound card (not part of the product). It starts
# PulseAudio from Debian's packages (pulseaudio, pulseaudio-utils, libasound2-plugins) with a null
# sink, plus a low-latency loopback from a null source into it so playback is paced in real time
# from the start; points ALSA's default device (the one Java Sound opens) at it through
# ALSA_CONFIG_PATH; and exports PULSE_SERVER.
# Source it so the exports reach your shell:   . stubs/audio-standin.sh
# Stop it:   kill "$(cat "${TMPDIR:-/tmp}/retrogames-audio/pulse.pid")"
standin_dir="${TMPDIR:-/tmp}/retrogames-audio"
mkdir -p "$standin_dir"
export PULSE_SERVER="unix:$standin_dir/native"
if ! pactl info >/dev/null 2>&1; then
    rm -f "$standin_dir/native"
    nohup pulseaudio --daemonize=no -n --exit-idle-time=-1 --use-pid-file=no \
        --log-target=file:"$standin_dir/pulse.log" \
        -L "module-native-protocol-unix socket=$standin_dir/native auth-anonymous=1" \
        -L "module-null-sink sink_name=standin" \
        -L "module-null-source source_name=silence" \
        -L "module-loopback source=silence sink=standin latency_msec=5" \
        >/dev/null 2>&1 &
    echo $! > "$standin_dir/pulse.pid"
    for _ in 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20; do
        pactl info >/dev/null 2>&1 && break
        sleep 0.25
    done
    pactl set-default-sink standin
fi
cat > "$standin_dir/asound.conf" <<CONF
</usr/share/alsa/alsa.conf>
pcm.!default { type pulse }
ctl.!default { type pulse }
CONF
export ALSA_CONFIG_PATH="$standin_dir/asound.conf"
